/*
 * Builds a dialog whose view is a white vertical LinearLayout. onCreateView returns that root
 * empty, and onViewCreated later asks the subclass for getContentView and the two Events, then
 * fills the root. Because the content is read only after onCreateView has returned, a subclass can
 * build its content inside its own onCreateView, after calling super. The two buttons share one
 * row below the content. onStart then gives the dialog window the subclass's size, once the window
 * exists.
 */
package com.taptap.sdk.moment.legacy.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * An alert with a subclass's content above two buttons: the left (cancel-like) one and the right
 * (confirm-like) one. onCreateView gives the container that the subclass inflates its content
 * against; the content and the buttons are placed once the view is created.
 */
public abstract class AbstractAlertDialog extends DialogFragment {

    /**
     * Set in onAttach and never read in this class, so subclasses can reach the hosting activity
     * here once the fragment is attached.
     */
    protected Activity mActivity;

    public abstract View getContentView();

    public abstract Event leftEvent();

    public abstract Event rightEvent();

    /**
     * The window's width and height.
     */
    public abstract int[] getLayoutParams();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the dialog's content is set, since window features can't be requested
        // afterwards; without it a title bar would sit above the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout root = (LinearLayout) view;
        View content = getContentView();
        if (content != null) {
            // Height 0 with weight 1 gives the content all the height left after the button row,
            // which keeps its wrap height.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        LinearLayout buttons = new LinearLayout(root.getContext());
        // The left button gets the platform's button2 id and the right one button1, the ids the
        // platform's own alert dialog uses for negative and positive, so lookups by those ids find
        // these buttons.
        addButton(buttons, leftEvent(), android.R.id.button2);
        addButton(buttons, rightEvent(), android.R.id.button1);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void addButton(LinearLayout buttons, Event event, int id) {
        // A null Event leaves that side without a button. Each button has width 0 and weight 1, so
        // the other one then fills the whole row alone.
        if (event == null) {
            return;
        }
        Button button = new Button(buttons.getContext());
        button.setId(id);
        button.setText(event.text);
        button.setOnClickListener(event.listener);
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // getLayoutParams must give at least two values, width first and height second; a
            // shorter array throws here. Each value may be a pixel size or one of the MATCH_PARENT
            // and WRAP_CONTENT constants.
            int[] size = getLayoutParams();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = size[0];
            attributes.height = size[1];
            window.setAttributes(attributes);
        }
    }

    /**
     * A button's text and what a click on it does.
     */
    public static class Event {

        public final String text;

        public final View.OnClickListener listener;

        public Event(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
