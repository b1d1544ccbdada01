/* Stand-in for the BaseViewHolder of wandersnail's widget library, which no registry serves. */
package cn.wandersnail.widget.listview;

import android.view.View;

public interface BaseViewHolder<T> {
    View createView();

    void onBind(T item, int position);
}
