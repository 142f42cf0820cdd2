package com.skygd.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose background image the screen sets.
 */
public class SAutoBgButton extends AppCompatButton
{
	public SAutoBgButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
}
