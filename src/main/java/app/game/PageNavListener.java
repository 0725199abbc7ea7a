/*
 * Click listener for the paging buttons wired up by DialogShowListener. Direction 0 pages back and
 * any other value pages forward; both go through GameActivity.showPage using the activity's
 * pageIndex.
 */
package app.game;

import android.view.View;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

// 对话框上一页/下一页翻页按钮
public final class PageNavListener implements View.OnClickListener {
    public final int direction;
    public final DialogShowListener owner;

    public PageNavListener(final DialogShowListener owner, final int direction) {
        this.direction = direction;
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        switch (direction) {
        case 0: {
            final GameActivity activity = owner.owner;
            final int pageIndex = activity.pageIndex;
            // Going back stops at page 0 with a toast. Going forward has no upper check here, so
            // showPage receives pageIndex + 1 as is.
            if (pageIndex <= 0) {
                Toast.makeText(activity, "已是第一页", Toast.LENGTH_SHORT).show();
            } else {
                final int newPage = pageIndex - 1;
                GameActivity.showPage(activity, newPage);
            }
            break;
        }
        default: {
            final GameActivity activity = owner.owner;
            GameActivity.showPage(activity, activity.pageIndex + 1);
            break;
        }
        }
    }
}
