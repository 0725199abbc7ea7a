/*
 * ArrayAdapter over strings that lets the platform simple list row bind each item's text. It then
 * restyles every row to a compact fixed height, using the activity's list text size and
 * density-scaled padding.
 */
package app.game;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

public final class StyledListAdapter extends ArrayAdapter<String> {
    public final GameActivity activity;
    public StyledListAdapter(GameActivity activity, Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_list_item_1, items); this.activity = activity;
    }
    @Override
    public final android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        // The styling below runs on every call, so recycled rows get the same look as new ones.
        android.view.View v = super.getView(position, convertView, parent);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Both minimum heights are cleared so the fixed 34 dp height set below can go under
            // the row layout's own minimum.
            tv.setMinHeight(0);
            tv.setMinimumHeight(0);
            tv.setIncludeFontPadding(false);
            tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
            tv.setPadding(activity.dp(10), 0, activity.dp(10), 0);
            tv.setTextSize(activity.getListTextSize());
            // Rows inside a list view take AbsListView.LayoutParams; here the row fills the width
            // and is exactly 34 dp tall.
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.dp(34)));
        }
        return v;
    }
}
