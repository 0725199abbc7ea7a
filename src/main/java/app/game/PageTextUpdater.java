/*
 * Runnable that shows one 160-character page of text, choosing the page from a shared one-element
 * index.
 */
package app.game;

import android.widget.TextView;

// 把当前页（每页 160 字）的文本写入 TextView
public final class PageTextUpdater implements Runnable {
    public final int[] pageIndex;
    public final String text;
    public final TextView textView;

    public PageTextUpdater(final int[] pageIndex, final String text, final TextView textView) {
        this.pageIndex = pageIndex;
        this.text = text;
        this.textView = textView;
    }

    @Override
    public void run() {
        final int pageSize = 160;
        int start = pageIndex[0] * pageSize;
        String pageText = text;
        // A start past the end falls back to page 0. For 400 characters, page 2 shows characters
        // 320 to 400, but page 3 gives start 480, which resets to show characters 0 to 160.
        if (start >= pageText.length()) start = 0;
        int end = Math.min(pageText.length(), start + pageSize);
        pageText = pageText.substring(start, end);
        textView.setText(pageText);
    }
}
