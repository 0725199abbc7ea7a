/*
 * Makes a row of tabs act as one selection. tabs[0] and slots[0] are one-element holders that
 * record the highlighted tab and its item. A click resets the previous tab's colour, stores this
 * item and tab, and highlights this tab.
 */
package app.game;

import android.view.View;
import android.widget.TextView;

public final class TabSelectListener implements View.OnClickListener {
    public final TextView[] tabs;
    public final TextView tab;
    public final int normalColor;
    public final ActorState[] slots;
    public final ActorState item;
    public final int selectedColor;

    public TabSelectListener(TextView[] tabs, TextView tab, int normalColor, ActorState[] slots, ActorState item, int selectedColor) {
        this.tabs = tabs;
        this.tab = tab;
        this.normalColor = normalColor;
        this.slots = slots;
        this.item = item;
        this.selectedColor = selectedColor;
    }

    @Override
    public final void onClick(View view) {
        TextView currentTab = tabs[0];
        // Clicking the tab that is already selected skips the reset, so it stays highlighted.
        if (currentTab != null && currentTab != tab) {
            currentTab.setBackgroundColor(normalColor);
        }
        slots[0] = item;
        tabs[0] = tab;
        tab.setBackgroundColor(selectedColor);
    }
}
