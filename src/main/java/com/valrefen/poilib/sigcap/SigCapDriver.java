package com.valrefen.poilib.sigcap;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.SigCapRequest;

/**
 * A device driver capable of capturing signatures.
 */
public interface SigCapDriver {

  /**
   * Collects a signature from the POI using the given request.
   *
   * @param request The sig cap request to be used for the capture.
   * @throws PoiLibFailureException If the signature capture cannot be performed.
   */
  void sigCap(SigCapRequest request) throws PoiLibFailureException;

}
