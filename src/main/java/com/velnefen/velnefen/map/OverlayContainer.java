/*
 * Receives marker popups as overlays and redraws itself on request.
 */
package com.velnefen.velnefen.map;

public interface OverlayContainer {
    void addOverlay(MarkerPopupHelper popupMarker);

    void invalidate();
}
