/*
 * Shows a full-screen, untitled, non-cancelable dialog built from a layout, with an agree button,
 * an underlined decline button, an HTML message with tappable links and a plain bottom message.
 * Callers set the button texts, listeners and messages first. onCreate reads them when the dialog
 * is first shown, so values set afterwards have no effect. Each button, when clicked, runs its
 * caller's listener and then dismisses the dialog.
 */
package com.caltaro.nightvisioncamera.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltaro.nightvisioncamera.R;

public class ConsentDialog extends Dialog {

    /**
     * Called with the clicked view just before the dialog dismisses itself; each is set together
     * with its button text.
     */
    View.OnClickListener agreeListener;
    View.OnClickListener disagreeListener;

    String positiveText;
    String negativeText;
    String messageHtml;
    String bottomMessage;

    TextView messageView;
    public ConsentDialog(Activity context) {
        super(context);
    }

    /**
     * A null text hides the decline button, and its listener is then never attached.
     */
    public void setNegativeButton(String text, View.OnClickListener clickListener) {
        negativeText = text;
        disagreeListener = clickListener;
    }

    public void setPositiveButton(String text, View.OnClickListener clickListener) {
        positiveText = text;
        agreeListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android accepts window features only before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        Window window = getWindow();
        // A transparent window background leaves all visible drawing to the inflated layout, which
        // fills the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside touches don't close it; the two buttons dismiss it.
        setCancelable(false);

        Button btnOk = (Button)findViewById(R.id.dialog_btn_ok);

        if(positiveText != null) {
            btnOk.setText(positiveText);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    agreeListener.onClick(v);
                    dismiss();
                }
            });
        }else {
            btnOk.setVisibility(View.GONE);
        }

        Button btnCancel = (Button)findViewById(R.id.dialog_btn_cancel);

        if(negativeText != null) {
            btnCancel.setText(negativeText);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    disagreeListener.onClick(v);
                    dismiss();
                }
            });
            btnCancel.setPaintFlags(btnCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }else {
            btnCancel.setVisibility(View.GONE);
        }

        if(messageHtml != null) {
            messageView = (TextView) findViewById(R.id.dialog_msg);
            // LinkMovementMethod makes the links in the parsed HTML respond to taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());

            messageView.setText(Html.fromHtml(messageHtml));
        }

        // Without a bottom message, the view keeps whatever text the layout gives it.
        if(bottomMessage != null) {
            TextView dialog_msg_bottom = (TextView) findViewById(R.id.dialog_msg_bottom);
            dialog_msg_bottom.setText(bottomMessage);
        }
    }

    public void setMessages(String messageHtml, String bottomMessage) {
        this.messageHtml = messageHtml;
        this.bottomMessage = bottomMessage;
    }

}
