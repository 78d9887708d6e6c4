/*
 * Builds a custom dialog from argument strings: a title, an optional HTML message, an optional
 * text input, an optional list of choices, and up to three buttons. The static factories fill the
 * arguments and onCreateDialog reads them. Buttons return nothing directly; each runs a Callable
 * the caller stored in AppState beforehand. The positive button and keyboard GO run uploadTask,
 * the second positive button deleteTask, the negative button syncTask, and a list tap statusTask.
 * Typed text reaches the task through AppState.dialogInput, and a chosen item through
 * AppState.lastTag and lastLeadId.
 */
package in.gida.cbleads.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import in.gida.cbleads.AppState;
import in.gida.cbleads.R;

import org.json.JSONArray;

public class InfoDialog extends DialogFragment {
    /**
     * Filled only in list mode from the "arr" argument. A choice's index in it becomes its row's
     * tag.
     */
    JSONArray choices;

    /**
     * Builds a message-only dialog. A null positive or negative label hides that button. The
     * Bundle size is only an initial capacity, so the extra keys still fit.
     */
    public static final InfoDialog newInstance(
            String title,
            String msg,
            String positive,
            String negative
    ) {
        InfoDialog frag = new InfoDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("negativeBtn", negative);
        bundle.putString("positiveBtn", positive);
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * A non-null inputHint is what makes onCreateDialog show the text field. inputVal pre-fills
     * the field and inputType picks the keyboard.
     */
    public static final InfoDialog newInputInstance(
            String title,
            String msg,
            String positive,
            String negative,
            String inputHint,
            String inputVal,
            String inputType
    ) {
        InfoDialog frag = new InfoDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("negativeBtn", negative);
        bundle.putString("positiveBtn", positive);
        bundle.putString("inputHint", inputHint);
        bundle.putString("inputVal", inputVal);
        bundle.putString("inputType", inputType);
        frag.setArguments(bundle);

        return frag;
    }

    public static final InfoDialog newListInstance(
            String title,
            String positive,
            String negative,
            String list,
            boolean twoCols,
            String status
    ) {
        InfoDialog frag = new InfoDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("title", title);

        // Without a status, "msg" stays absent and the message view is hidden.
        if (status != null) {
            bundle.putString("msg", status);
        }

        bundle.putString("arr", list);
        bundle.putString("negativeBtn", negative);
        bundle.putString("positiveBtn", positive);
        // Any non-null value turns on list mode.
        bundle.putString("isList", "Yes");
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The translucent theme without a title bar leaves all framing to the dialog_bg drawable
        // set below.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);

        ((TextView) view.findViewById(R.id.info_title)).setText(getArguments().getString("title"));

        TextView msg = ((TextView) view.findViewById(R.id.info_msg));
        String message = getArguments().getString("msg");

        // The message is read as HTML, and a null or empty message hides the view.
        if (message != null && message.length() > 0) {
            msg.setText(Html.fromHtml(message));
        } else {
            msg.setVisibility(View.GONE);
        }

        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg));
        dialog.getWindow().setContentView(view);

        // The width comes from the full display size, and the 60 is in pixels, not dp: a screen
        // 1080 pixels wide gives a dialog 1020 pixels wide.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();

        display.getSize(size);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = size.x - 60; // canvas.x - (padding.l padding.r).
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.5F;
        params.gravity = Gravity.CENTER;

        // dimAmount takes effect only with FLAG_DIM_BEHIND, which here darkens the screen behind
        // by half.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setAttributes(params);

        // Of the three factories, only newInputInstance sets inputHint.
        if (getArguments().getString("inputHint") != null) {
            EditText input = ((EditText) view.findViewById(R.id.info_input));

            input.setVisibility(View.VISIBLE);
            input.setHint(getArguments().getString("inputHint"));

            String inputVal = getArguments().getString("inputVal");

            // An empty inputVal leaves the field blank with the hint showing.
            if (inputVal != null && inputVal.length() > 0) {
                input.setText(inputVal);
            }

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                    boolean handled = false;

                    // Only the GO action acts, and returning false leaves the keyboard's default
                    // handling in place. Whether GO is offered depends on the IME options, which
                    // are set to none below when inputType is null.
                    if (action == EditorInfo.IME_ACTION_GO) {
                        EditText input = ((EditText) view.findViewById(R.id.info_input));
                        // The typed text is kept in AppState.dialogInput before uploadTask runs.
                        AppState.dialogInput = (input.getVisibility() == View.VISIBLE ?
                                input.getText().toString() : "");

                        dialog.dismiss();

                        // A task exception is swallowed. uploadTask and syncTask are then cleared
                        // so a later dialog can't run them again, while deleteTask is left as it
                        // is.
                        if (AppState.uploadTask != null) {
                            try {
                                AppState.uploadTask.call();
                            } catch(Exception e) {}
                        }

                        AppState.uploadTask = null;
                        AppState.syncTask = null;
                    }

                    return handled;
                }
            });

            String inputType = getArguments().getString("inputType");
            // "number" uses the phone keypad class and "email" the text class with the email
            // variation. Anything else, or null, is multi-line text.
            input.setInputType(
                    (inputType == null ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE :
                            (inputType.equals("number") ? InputType.TYPE_CLASS_PHONE :
                                    (inputType.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                            )
                    )
            );

            // A null type also caps the field at five lines and removes the IME action.
            if (inputType == null) {
                input.setMaxLines(5);
                input.setImeOptions(EditorInfo.IME_ACTION_NONE);
            }
        }

        // In list mode each choice becomes a tappable TextView in listCon, inside the now visible
        // ScrollView.
        if (getArguments().getString("isList") != null) {
            ((ScrollView) view.findViewById(R.id.scrollCon)).setVisibility(View.VISIBLE);

            LinearLayout listCon = ((LinearLayout) view.findViewById(R.id.listCon));

            try {
                // Invalid JSON in arr throws. The catch stops adding rows and keeps those built so
                // far.
                choices = new JSONArray(getArguments().getString("arr"));

                for (int i = 0; i < choices.length(); i++) {
                    // Rows are created in code, one per array element, in array order.
                    TextView tview = new TextView(getActivity());

                    tview.setText(choices.getString(i));
                    tview.setBackgroundResource(R.drawable.info_list_bg);
                    tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // Padding is 15 dp left, 5 top, 10 right and 10 bottom, converted to pixels by
                    // AppState.dpToPixels. Rows are at least 35 dp high.
                    tview.setPadding(
                            AppState.dpToPixels(15, getActivity()),
                            AppState.dpToPixels(5, getActivity()),
                            AppState.dpToPixels(10, getActivity()),
                            AppState.dpToPixels(10, getActivity())
                    );
                    tview.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    tview.setMinHeight(AppState.dpToPixels(35, getActivity()));

                    lparams.gravity = Gravity.BOTTOM;
                    tview.setGravity(Gravity.BOTTOM);
                    // The tag holds the index, which the click handler reads back.
                    tview.setTag(i);
                    tview.setLayoutParams(lparams);
                    listCon.addView(tview);
                    tview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView view = (TextView) v;

                            // The tapped text goes to lastTag and its index to lastLeadId, so the
                            // third choice gives 2. statusTask runs after dismiss; if it is null
                            // the call throws, the catch swallows it, and the tap only closes the
                            // dialog. This dialog does not clear statusTask.
                            AppState.lastTag = view.getText().toString();
                            AppState.lastLeadId = Integer.parseInt(view.getTag().toString());

                            dialog.dismiss();

                            try {
                                AppState.statusTask.call();
                            } catch(Exception e) {}
                        }
                    });
                }
            } catch (Exception e) {}
        }

        Button positiveBtn = ((Button) view.findViewById(R.id.positiveBtn));
        Button negativeBtn = ((Button) view.findViewById(R.id.negativeBtn));
        String positive = getArguments().getString("positiveBtn");
        // The second positive button appears only when the arguments carry positive2Btn.
        String positive2 = getArguments().getString("positive2Btn");
        String negative = getArguments().getString("negativeBtn");

        if (positive != null) {
            positiveBtn.setText(positive);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText input = ((EditText) view.findViewById(R.id.info_input));
                    // Every positive tap overwrites AppState.dialogInput: with the typed text when the
                    // input is shown, otherwise with an empty string.
                    AppState.dialogInput = (input.getVisibility() == View.VISIBLE ? input.getText().toString() : "");

                    // dialogInput is set before uploadTask runs, so the task can read it. After
                    // the call all three stored tasks are cleared, whether or not the call threw.
                    dialog.dismiss();

                    if (AppState.uploadTask != null) {
                        try {
                            AppState.uploadTask.call();
                        } catch (Exception e) {}
                    }

                    AppState.uploadTask = null;
                    AppState.syncTask = null;
                    AppState.deleteTask = null;
                }
            });
        } else {
            // Without a positive label, uploadTask can still run through the keyboard GO action
            // when an input is shown.
            positiveBtn.setVisibility(View.GONE);
        }

        if (positive2 != null) {
            Button positive2Btn = ((Button) view.findViewById(R.id.positive2Btn));
            positive2Btn.setVisibility(View.VISIBLE);
            positive2Btn.setText(positive2);
            positive2Btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs deleteTask without touching dialogInput, then clears all three tasks.
                    dialog.dismiss();

                    if (AppState.deleteTask != null) {
                        try {
                            AppState.deleteTask.call();
                        } catch (Exception e) {}
                    }

                    AppState.uploadTask = null;
                    AppState.syncTask = null;
                    AppState.deleteTask = null;
                }
            });
        }

        if (negative != null) {
            negativeBtn.setText(negative);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs syncTask and then clears all three tasks, leaving dialogInput as it
                    // was.
                    dialog.dismiss();

                    if (AppState.syncTask != null) {
                        try {
                            AppState.syncTask.call();
                        } catch (Exception e) {}
                    }

                    AppState.uploadTask = null;
                    AppState.syncTask = null;
                    AppState.deleteTask = null;
                }
            });
        } else {
            negativeBtn.setVisibility(View.GONE);
        }

        // Outside touches do not cancel it. Back does, as DialogFragment applies its own cancelable
        // setting to the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppState.uploadTask = null;
                AppState.syncTask = null;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppState.uploadTask = null;
                AppState.syncTask = null;
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back clears the pending tasks. Returning false leaves the key to the dialog's
                // default handling, which cancels it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AppState.uploadTask = null;
                    AppState.syncTask = null;
                }

                return false;
            }
        });

        return dialog;
    }
}
