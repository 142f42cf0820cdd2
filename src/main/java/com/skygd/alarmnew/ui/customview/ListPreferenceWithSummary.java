package com.skygd.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A ListPreference that shows its selected entry as its summary.
 */
public class ListPreferenceWithSummary extends ListPreference
{
	public ListPreferenceWithSummary( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setSummaryProvider( SimpleSummaryProvider.getInstance() );
	}
}
