package norravio.client.gui;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A modal dialog holding two panels at identical bounds, one for syncing with a PC and one for a
 * mobile device. The constructor flag picks which panel stays visible and which title the shell
 * gets. OK only closes the shell. open() runs a nested event loop until the shell is disposed,
 * then returns the result field.
 */
public class SyncToOtherDevicesWizard extends Dialog {

    protected Object result;
    protected Shell shell;
    private Composite compositeSyncWithPC;
    private Composite compositeSyncWithMobile;
    private Composite picTips;
    private Composite picQrCode;
    private Label label1, label2;
    private Button btnOk;
    private boolean isPC;

    /**
     * Create the dialog.
     *
     * @param parent
     * @param isPC
     */
    public SyncToOtherDevicesWizard(Shell parent, boolean isPC) {
        // The style passed here is the one the shell in createContents is built with, through
        // getStyle().
        super(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        this.isPC = isPC;
    }

    /**
     * Open the dialog.
     *
     * @return the result
     */
    public Object open() {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(514, 352);
        shell.setImage(SWTResourceManager.getImage(SyncToOtherDevicesWizard.class,
                "/norravio/client/gui/pics/norravio.png"));

        shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        // INHERIT_FORCE makes every child composite and label take the white shell background.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);

        compositeSyncWithPC = new Composite(shell, SWT.NONE);
        // Both panels share these bounds and overlap, so only visibility decides which one the
        // user sees.
        compositeSyncWithPC.setBounds(12, 12, 481, 263);

        picTips = new Composite(compositeSyncWithPC, SWT.NONE);
        picTips.setBounds(14, 63, 452, 186);
        // The pictures are set as composite background images, not as Label or Canvas contents.
        picTips.setBackgroundImage(PicturesManager.getImage("sync_with_pc_pic.png"));

        label1 = new Label(compositeSyncWithPC, SWT.WRAP);
        label1.setText(Translations.getString("SyncToOtherDevicesWizard.label1.text"));
        label1.setBounds(12, 10, 454, 47);

        // Laid over the PC panel; hidden at run time when isPC is true.
        compositeSyncWithMobile = new Composite(shell, SWT.NONE);
        compositeSyncWithMobile.setBounds(12, 12, 481, 263);

        picQrCode = new Composite(compositeSyncWithMobile, SWT.NONE);
        picQrCode.setBounds(174, 84, 132, 132);
        picQrCode.setBackgroundImage(PicturesManager.getImage("qr_code_pic.png"));

        label2 = new Label(compositeSyncWithMobile, SWT.WRAP);
        label2.setText(Translations.getString("SyncToOtherDevicesWizard.label2.text"));
        label2.setBounds(12, 10, 454, 47);

        btnOk = new Button(shell, SWT.NONE);
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        btnOk.setBounds(210, 284, 91, 29);
        btnOk.setText(Translations.getString("SyncToOtherDevicesWizard.btnOk.text"));

        // show only the panel for the chosen device type (both stay visible in the designer)
        if (isPC) {
            shell.setText(Translations.getString("SyncToOtherDevicesWizard.others.syncWithPC"));
            // At run time Beans.isDesignTime() is false, so this hides the panel.
            compositeSyncWithMobile.setVisible(Beans.isDesignTime());
        } else {
            shell.setText(Translations.getString("SyncToOtherDevicesWizard.others.syncWithMobile"));
            compositeSyncWithPC.setVisible(Beans.isDesignTime());
        }
    }
}
