/*
 * Sends the text typed in a dialog as a game command, echoing it to the log first. Mode 0
 * substitutes the trimmed text for "$2" in the template and ignores empty input. Mode 1
 * substitutes even when the input is empty. Other modes append the text after the template. For
 * example, template "say $2" with input " hi " sends "say hi".
 */
package app.game;

import android.content.DialogInterface;
import android.widget.EditText;

import com.valvaria.direct.GameActivity;

final class InputDialogListener implements DialogInterface.OnClickListener {
  private final int mode;
  private final EditText input;
  private final String template;
  private final GameActivity activity;

  InputDialogListener(GameActivity activity, EditText input, String template, int mode) { this.mode = mode; this.activity = activity; this.input = input; this.template = template; }
  @Override public void onClick(DialogInterface dialog, int which) {
    final String text;
    switch (mode) {
      case 0:
    text = input.getText() == null ? "" : input.getText().toString().trim();
    if (text.length() == 0) return;
    final String substituted = template.replace("$2", text);
    activity.appendLog(TextUtil.concat("> ", substituted));
    activity.sendCommand(substituted);
    break;
      case 1:
    final String filled = template.replace("$2", input.getText() == null ? "" : input.getText().toString().trim());
    activity.appendLog(TextUtil.concat("> ", filled));
    activity.sendCommand(filled);
    break;
      default:
    text = input.getText() == null ? "" : input.getText().toString().trim();
    if (text.length() == 0) return;
    final String command = template + text;
    activity.appendLog(TextUtil.concat("> ", command));
    activity.sendCommand(command);
    break;
    }
  }
}
