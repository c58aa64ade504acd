/*
 * Dialog button listener that cancels its dialog on any click, whatever button index arrives; the
 * Setup it is built with is stored in a field.
 */
package unnamed;

import android.content.DialogInterface;

import com.evdetra.api.Setup;

public class DialogCancelListener implements DialogInterface.OnClickListener {
  final Setup setup;

  public DialogCancelListener(Setup paramSetup)
  {
    this.setup = paramSetup;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.cancel();
  }
}
