/*
 * A square marker rectangle placed at a point, shifted up and left of it by
 * FramePositionRepository's default offset and sized by its default side length.
 */
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SqControlPoint extends Rectangle2D.Double {

	private static final long serialVersionUID = 77L;

	public SqControlPoint(Point2D p) {
		super(p.getX() - FramePositionRepository.controlPointDefaultOffset, 
				p.getY() - FramePositionRepository.controlPointDefaultOffset,
				FramePositionRepository.controlPointDefaultSideLength, 
				FramePositionRepository.controlPointDefaultSideLength);
	}
	/**
	 * Scales both the offset and the side length by scalefactor, so a factor of 2 doubles the
	 * square and its shift from p.
	 */
	public SqControlPoint(Point2D p, double scalefactor) {
		super(p.getX() - 
						scalefactor*FramePositionRepository.controlPointDefaultOffset, 
				p.getY() - 
						scalefactor*FramePositionRepository.controlPointDefaultOffset,
				scalefactor*FramePositionRepository.controlPointDefaultSideLength, 
				scalefactor*FramePositionRepository.controlPointDefaultSideLength);
	}

}
