/*
 * Moves a shared page index to the next five-item page and reruns the renderer, wrapping from the
 * last page back to the first.
 */
package app.game;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class NextPageClickListener implements View.OnClickListener {
    public final List items;
    public final int[] pageIndex;
    public final Runnable onChange;

    public NextPageClickListener(ArrayList<String> items, int[] pageIndex, PageRenderer onChange) {
      this.items = items;
      this.pageIndex = pageIndex;
      this.onChange = onChange;
    }

    @Override
    public final void onClick(View view) {
      int pageSize = 5;
      int size = items.size();
      // This is ceiling division: 11 items give (11+4)/5 = 3 pages. With one page or none, the
      // click does nothing.
      int pageCount = size > 0 ? (size + pageSize - 1) / pageSize : 1;
      if (pageCount <= 1) return;
      pageIndex[0] = (pageIndex[0] + 1) % pageCount;
      onChange.run();
    }
}
