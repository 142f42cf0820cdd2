package app.settings;

import androidx.fragment.app.Fragment;

import logging.Logger;

/**
 * The app's plain (non-preference) screens.
 */
public class BaseFragment extends Fragment
{
    protected final Logger logger = Logger.forClass(getClass());
}
