/*
 * Builds a single-field text dialog from its arguments bundle: title, button labels, initial text,
 * theme, and a content type that is never shown but is returned with the text on OK. The EditText
 * made in onCreateDialog is read by both click handlers. Nothing is reported while no listener is
 * set.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for one line of text. OK hands the text to onCustomUrlEntered with the dialog's content
 * type; cancel hands it to onInputDismissed.
 */
public class InputDialogFragment extends DialogFragment
{
	private static final String ARG_TITLE = "title";
	private static final String ARG_OK = "ok";
	private static final String ARG_CANCEL = "cancel";
	private static final String ARG_TEXT = "text";
	private static final String ARG_CONTENT_TYPE = "contentType";
	private static final String ARG_THEME = "theme";

	public interface InputDialogListener
	{
		void onCustomUrlEntered( String text, String contentType );

		void onInputDismissed( String text );
	}

	private InputDialogListener listener;
	private EditText input;

	public static InputDialogFragment newInstance( String title, String okText, String cancelText, String initialText, String contentType, int theme )
	{
		InputDialogFragment fragment = new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString( ARG_TITLE, title );
		args.putString( ARG_OK, okText );
		args.putString( ARG_CANCEL, cancelText );
		args.putString( ARG_TEXT, initialText );
		args.putString( ARG_CONTENT_TYPE, contentType );
		// A theme of 0 makes AlertDialog.Builder use the context's default alert dialog theme.
		args.putInt( ARG_THEME, theme );
		fragment.setArguments( args );
		return fragment;
	}

	public void setListener( InputDialogListener listener )
	{
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Bundle args = requireArguments();
		input = new EditText( requireContext() );
		input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI );
		// A null initial text leaves the field empty.
		input.setText( args.getString( ARG_TEXT ) );
		return new AlertDialog.Builder( requireContext(), args.getInt( ARG_THEME ) )
				.setTitle( args.getString( ARG_TITLE ) )
				.setView( input )
				.setPositiveButton( args.getString( ARG_OK ), this::onOkClick )
				.setNegativeButton( args.getString( ARG_CANCEL ), this::onCancelClick )
				.create();
	}

	private void onOkClick( DialogInterface dialog, int which )
	{
		if( listener != null )
		{
			// The text is read at click time, so it is whatever the user typed; the content type
			// comes back unchanged from the arguments.
			listener.onCustomUrlEntered( input.getText().toString(), requireArguments().getString( ARG_CONTENT_TYPE ) );
		}
	}

	private void onCancelClick( DialogInterface dialog, int which )
	{
		if( listener != null )
		{
			// Only the negative button reports here; back or an outside touch dismisses the dialog
			// without calling the listener.
			listener.onInputDismissed( input.getText().toString() );
		}
	}
}
