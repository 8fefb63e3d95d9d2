/*
 * Gives each activity a shared frame with a toolbar and a content container. Setting the base
 * layout captures the toolbar views and empties the container, while setting any other layout
 * inflates it into that container. onCreate sets the base layout first, so later setContentView
 * calls from subclasses find the container.
 */
package com.galsavan.superrecord.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavan.superrecord.R;

/**
 * Activity基类
 */
public class BaseToolBarActivity extends AppCompatActivity {
    protected FrameLayout container;
    protected Toolbar toolbar;
    protected View toolbarDivider;
    protected TextView toolbarTitle;
    protected ImageView toolbarTitleImg;
    protected ImageView leftImg;
    protected TextView leftText;
    protected ImageView rightImg;
    protected TextView rightText;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only the base layout replaces the whole content view, and it must be set before any
        // other layout; until then, container is still null.
        if (R.layout.activity_base == layoutResID) {
            super.setContentView(layoutResID);

            container = findViewById(R.id.container);
            toolbar = findViewById(R.id.toolbar);
            toolbarDivider = findViewById(R.id.toolbar_divider);
            toolbarTitle = findViewById(R.id.toolbar_title);
            this.toolbarTitleImg = this.findViewById(R.id.toolbar_title_img);
            this.leftImg = this.findViewById(R.id.leftImg);
            this.leftText = this.findViewById(R.id.leftText);
            this.rightImg = this.findViewById(R.id.rightImg);
            this.rightText = this.findViewById(R.id.rightText);

            container.removeAllViews();

        } else {
            // Inflating with a null root drops the layout root's own layout attributes, so it is
            // given full-size params here.
            View view = LayoutInflater.from(this).inflate(layoutResID, null);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            container.addView(view, lp);
            // The toolbar and its divider start hidden, and the action bar's built-in title is
            // turned off, leaving toolbarTitle to show the title.
            setToolbarHidden(true);
            getToolbar();
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    public Toolbar getToolbar() {
        return null;
    }

    public void setToolbarHidden(boolean isHidden) {
        // GONE also frees the space the toolbar and divider took, so the content moves up.
        this.toolbar.setVisibility(isHidden ? View.GONE : View.VISIBLE);
        this.toolbarDivider.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitleColor(int color) {
        this.toolbarTitle.setTextColor(color);
    }

    public void setRightTextEnabled(boolean enabled) {
        this.rightText.setEnabled(enabled);
    }
}
