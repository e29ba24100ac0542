/*
 * Lets an imageJpanel be copied out as an image through Swing's transfer mechanism, while refusing
 * anything dropped or pasted in. createTransferable takes the panel's current image into an
 * SqImageTransferable, which offers only the standard image flavor, and exportDone clears the
 * panel reference afterwards.
 */
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class sqImageTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 20L;
	DataFlavor pictureFlavor = DataFlavor.imageFlavor;

	@Override
	public boolean importData(JComponent c, Transferable t) {
		return false; // dropping is not supported
	}

	imageJpanel sourcePic;

	@Override
	protected Transferable createTransferable(JComponent c) {
		// The component must be an imageJpanel, or the cast fails.
		sourcePic = (imageJpanel) c;
		return new SqImageTransferable(sourcePic);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return TransferHandler.COPY;
	}

	@Override
	protected void exportDone(JComponent c, Transferable data, int action) {
		sourcePic = null;
	}

	@Override
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		return false;
	}

	class SqImageTransferable implements Transferable {
		private Image image;

		SqImageTransferable(imageJpanel pic) {
			// The image reference is taken when the transfer starts.
			this.image = pic.getCurrentImage();
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// Any flavor other than the image flavor is rejected with an exception.
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] f = new DataFlavor[] { pictureFlavor };
			return f;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return pictureFlavor.equals(flavor);
		}
	}
}
