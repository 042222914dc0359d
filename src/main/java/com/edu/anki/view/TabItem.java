/*
 * A tab button built on ConstraintLayout that shows an icon above a title. Only the icon-and-title
 * constructor inflates the tab_home layout and fills in its image and text; the framework-style
 * constructors create an empty layout with no children.
 */
package com.edu.anki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.edu.anki.R;

public class TabItem extends ConstraintLayout {

    public TabItem(@NonNull Context context) {
        super(context);
    }

    public TabItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TabItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabItem(Context context, int icoResId, String title) {
        super(context);
        // Attaching to this view makes the inflated icon and text children of the tab, which is
        // what lets the following findViewById calls find them; if the layout lacks either id, the
        // lookup returns null.
        LayoutInflater.from(context).inflate(R.layout.tab_home, this, true);
        ImageView imageView = findViewById(R.id.tabIcon);
        imageView.setImageResource(icoResId);

        TextView textView = findViewById(R.id.tabText);
        textView.setText(title);
    }
}
