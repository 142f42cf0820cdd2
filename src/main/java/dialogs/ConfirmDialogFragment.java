/*
 * Builds an AlertDialog from strings kept in its arguments bundle, so the same dialog is rebuilt
 * after recreation. The message and question factories are newInstance with the title or button
 * texts left null. The tag is returned to the listener so one listener can tell several dialogs
 * apart. The listener is a plain field, not kept in the arguments, so after recreation it is null
 * until setListener runs again and clicks report nothing.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A confirmation, message or question dialog. Its action button calls onDialogAction(tag); its
 * negative button, back or a touch outside calls onDialogDismissed(tag).
 */
public class ConfirmDialogFragment extends DialogFragment
{
	private static final String ARG_TAG = "tag";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_OK = "ok";
	private static final String ARG_CANCEL = "cancel";

	public interface ConfirmDialogListener
	{
		void onDialogAction( String tag );

		void onDialogDismissed( String tag );
	}

	private ConfirmDialogListener listener;

	public static ConfirmDialogFragment newInstance( String tag, String title, String message, String okText, String cancelText, boolean cancelable )
	{
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString( ARG_TAG, tag );
		args.putString( ARG_TITLE, title );
		args.putString( ARG_MESSAGE, message );
		args.putString( ARG_OK, okText );
		args.putString( ARG_CANCEL, cancelText );
		fragment.setArguments( args );
		// When not cancelable, back and outside touches no longer cancel, so onDialogDismissed
		// then comes only from the negative button.
		fragment.setCancelable( cancelable );
		return fragment;
	}

	/**
	 * A message with a single OK button.
	 */
	public static ConfirmDialogFragment newMessageInstance( String tag, String title, String message, boolean cancelable )
	{
		return newInstance( tag, title, message, null, null, cancelable );
	}

	/**
	 * A question without a title.
	 */
	public static ConfirmDialogFragment newQuestionInstance( String tag, String message, String yesText, String cancelText, boolean cancelable )
	{
		return newInstance( tag, null, message, yesText, cancelText, cancelable );
	}

	public void setListener( ConfirmDialogListener listener )
	{
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Bundle args = requireArguments();
		String okText = args.getString( ARG_OK );
		// A null title leaves the dialog without one; a null okText falls back to the platform OK
		// label.
		AlertDialog.Builder builder = new AlertDialog.Builder( requireContext() )
				.setTitle( args.getString( ARG_TITLE ) )
				.setMessage( args.getString( ARG_MESSAGE ) )
				.setPositiveButton( okText != null ? okText : getString( android.R.string.ok ), this::onActionClick );
		String cancelText = args.getString( ARG_CANCEL );
		// Without cancel text there is no negative button, as for a message instance.
		if( cancelText != null )
		{
			builder.setNegativeButton( cancelText, this::onNegativeClick );
		}
		return builder.create();
	}

	private void onActionClick( DialogInterface dialog, int which )
	{
		if( listener != null )
		{
			// The tag is read from the arguments at click time, so it survives recreation.
			listener.onDialogAction( requireArguments().getString( ARG_TAG ) );
		}
	}

	private void onNegativeClick( DialogInterface dialog, int which )
	{
		// Reporting the negative button through onCancel gives it the same onDialogDismissed call
		// as back or an outside touch.
		onCancel( dialog );
	}

	@Override
	public void onCancel( @NonNull DialogInterface dialog )
	{
		super.onCancel( dialog );
		if( listener != null )
		{
			listener.onDialogDismissed( requireArguments().getString( ARG_TAG ) );
		}
	}
}
