package app.tabs;

import android.graphics.Point;

/** Gives a point or a size on the screen (an anchor, or the room that tabs may fill). */
public interface PointProvider {
  Point getPoint();
}
