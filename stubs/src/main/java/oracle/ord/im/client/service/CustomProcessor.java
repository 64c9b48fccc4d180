// Stand-in for the imaging library's per-page custom processing callback.
package oracle.ord.im.client.service;

import java.awt.image.RenderedImage;

public interface CustomProcessor {

    RenderedImage process(RenderedImage image, int pageIndex);

    int[] pagesToProcess();

    int[] pagesToHandle();

    boolean processAllPages();

    boolean handleAllPages();
}
