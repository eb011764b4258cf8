/*
 * Holds one filter button's frame, text anchor and its two label textures; remove frees whichever
 * of the textures exist and skips null ones.
 */
package com.meldabex.urbanworld.renderer;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.gles.Texture2D;

import javax.microedition.khronos.opengles.GL10;

class MultiFilterButton {
    CGRect frame;
    Texture2D dimmedTex;
    Texture2D titleTex;
    CGPoint textPoint;

    void remove(GL10 gl) {
        if (titleTex != null) {
            titleTex.remove(gl);
        }
        if (dimmedTex != null) {
            dimmedTex.remove(gl);
        }
    }
}
