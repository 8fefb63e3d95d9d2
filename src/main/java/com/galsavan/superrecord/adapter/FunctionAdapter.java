/*
 * Lists app functions as rows of an icon and a name, relying on ClickableRecyclerAdapter for tap
 * handling.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.FunctionModel;

import java.util.List;

public class FunctionAdapter extends ClickableRecyclerAdapter {
    private List<FunctionModel> functions;

    public FunctionAdapter(Context context, List<FunctionModel> functions) {
        super(context);
        this.functions = functions;
    }

    @Override
    public void bindItemData(RecyclerView.ViewHolder vh, int position) {
        // The instanceof check skips any holder this adapter did not create, leaving it unbound
        // instead of failing on the cast.
        if (vh instanceof FunctionViewHolder){
            FunctionViewHolder holder = (FunctionViewHolder) vh;
            FunctionModel model = functions.get(position);
            holder.nameView.setText(model.getFunctionName());
            holder.iconView.setImageResource(model.getDrawableRes());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of throwing.
        return functions != null ? functions.size() : 0;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.item_function;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new FunctionViewHolder(view);
    }


    /**
     * Not static, so each holder keeps a reference to its adapter; both views are looked up once
     * here instead of on every bind.
     */
    class FunctionViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;

        public FunctionViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.function_name);
            iconView = itemView.findViewById(R.id.function_image);
        }
    }
}
