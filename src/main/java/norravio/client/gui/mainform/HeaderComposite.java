/*
 * Draws a logo image centred at the top of the main form and makes it behave as a link. A paint
 * listener draws the image at logoArea, and a resize listener re-centres that rectangle
 * horizontally. Mouse listeners test against the same rectangle, showing a hand cursor over it and
 * opening a web URL when the mouse is released inside it.
 */
package norravio.client.gui.mainform;

import norravio.client.helper.GUIHelper;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class HeaderComposite extends Composite {
	/**
	 * This is both the drawing position and the hit area of the logo. Only x changes after
	 * construction, so painting and mouse handling agree on where the logo is.
	 */
	private Rectangle logoArea;

	public HeaderComposite(Composite parent, int style) {
		super(parent, style);

		setBackgroundMode(SWT.INHERIT_FORCE);
		setSize(480, 48);

		logoArea = new Rectangle(0, 7, 121, 38);
		// Centres the logo for the initial 480-pixel width: (480 - 121) / 2 = 179.
		updateLogoPos();

		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GUIHelper.drawRetinaImage(e.gc, "main_form_logo.png",
						logoArea.x, logoArea.y);
			}
		});

		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				updateLogoPos();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The URL opens on mouse release rather than press, and only when the release
				// point lies inside the logo rectangle.
				if (!logoArea.contains(e.x, e.y))
					return;
				NativeOSHelper.instance().asyncOpenFileOrURL(
						WebUrlHelper.getBrowseFileUrl());
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				boolean inLogo = logoArea.contains(e.x, e.y);
				setCursor(SWTResourceManager.getCursor(
						inLogo ? SWT.CURSOR_HAND : SWT.CURSOR_ARROW
						));
			}
		});
	}

	/**
	 * Keeps the logo horizontally centred while y, width and height stay fixed; a composite
	 * narrower than 121 pixels gives a negative x.
	 */
	private void updateLogoPos() {
		logoArea.x = (getSize().x - logoArea.width) / 2;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
