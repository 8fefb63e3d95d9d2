/*
 * Builds a vertical list of plain TextView rows in code, one per MenuBean, in list order, and
 * shows it as a white, content-sized PopupWindow dropped below an anchor. Each row's click handler
 * captures its own index, calls the listener with it, then dismisses the window.
 */
package com.galsavan.superrecord.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsavan.superrecord.util.DisplayUtil;

import java.util.ArrayList;

/**
 * A drop-down menu under an anchor view, one icon-and-text row per MenuBean. A tap reports the
 * row's index in the given list and closes the menu.
 */
public class ListPopupWindow extends PopupWindow {

    public interface OnMenuClickListener {
        void onMenuClick(int index);
    }

    /**
     * Rows are added in the order of menus, so the index reported for a row is that menu's
     * position in the list.
     */
    public ListPopupWindow(Context context, ArrayList<MenuBean> menus, OnMenuClickListener listener) {
        super(context);
        LinearLayout menuList = new LinearLayout(context);
        menuList.setOrientation(LinearLayout.VERTICAL);
        // One padding unit, converted from 12 dp. Rows use it for top, bottom and left, double it
        // on the right, and half of it between icon and text.
        int padding = DisplayUtil.dpToPx(12.0F);
        for (int i = 0; i < menus.size(); i++) {
            // A final copy of i, so each click lambda keeps its own row's index.
            final int index = i;
            MenuBean menu = menus.get(i);
            TextView row = new TextView(context);
            row.setText(menu.getTitle());
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The icon is a drawable resource id shown left of the text; 0 on the other sides
            // means no drawable there.
            row.setCompoundDrawablesWithIntrinsicBounds(menu.getIcon(), 0, 0, 0);
            row.setCompoundDrawablePadding(padding / 2);
            row.setPadding(padding, padding, padding * 2, padding);
            // The listener runs before dismiss, so it can still read state tied to the open menu.
            row.setOnClickListener(v -> {
                listener.onMenuClick(index);
                dismiss();
            });
            menuList.addView(row);
        }
        setContentView(menuList);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable and outside-touchable, so a tap elsewhere or back closes the menu.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Drops the menu below the anchor, aligned to the anchor's left edge.
     */
    public void showAt(View anchor) {
        showAsDropDown(anchor);
    }

    public static class MenuBean {
        private final int icon;
        private final String title;

        public MenuBean(int icon, String title) {
            this.icon = icon;
            this.title = title;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }
    }
}
