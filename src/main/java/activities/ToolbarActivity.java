package activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen with the app's action bar; its fragments set the title through
 * getSupportActionBar().
 */
public class ToolbarActivity extends AppCompatActivity
{
}
