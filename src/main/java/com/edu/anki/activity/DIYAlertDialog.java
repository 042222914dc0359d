/*
 * Shows a dialog with a custom layout holding a title, a message and two buttons. The caller
 * supplies the texts, and clicks are reported to the listener set through setOnClickListener. The
 * first right button reports cancel and the second reports confirm. Because the listener is
 * checked at click time, it may be set before or after the dialog is shown.
 */
package com.edu.anki.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.edu.anki.R;

public class DIYAlertDialog extends AlertDialog {

    public onSelectListener selectListener;

    private TextView title, left, right1, right2, msg;

    private String titleText, msgText;

    private int function;

    public DIYAlertDialog(@NonNull Context context, String titleText, String msgText, int function) {
        super(context);
        this.titleText = titleText;
        this.msgText = msgText;
        this.function = function;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_diy_alert);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        title = findViewById(R.id.title);
        msg = findViewById(R.id.message);
        right1 = findViewById(R.id.right1);
        right2 = findViewById(R.id.right2);

        right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no listener is set, a click does nothing, and the dialog is not dismissed
                // here on either button.
                if (selectListener != null) {
                    selectListener.onCancel();
                }
            }
        });

        right2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onConfirm();
                }
            }
        });



        title.setText(titleText);
        // An empty title or message hides its view, so no blank space is left in the layout. A
        // null text would fail on equals.
        if(titleText.equals("")){
            title.setVisibility(View.GONE);
        }
        msg.setText(msgText);
        if(msgText.equals("")){
            msg.setVisibility(View.GONE);
        }

    }

    public void setOnClickListener(onSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface onSelectListener {

        void onConfirm();

        void onCancel();

        void onDont();
    }


}
