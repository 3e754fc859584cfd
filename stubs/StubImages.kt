// Stand-in for the image model: a picture is a solid colour from the prompt's hash; an edit
// returns the given picture with its colours inverted. Both as PNG.
package top.dorrebex.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object StubImages {
    fun solid(prompt: String): ByteArray = png(64, 64) { _, _ -> prompt.hashCode() }

    /** null when the bytes are no picture ImageIO can read. */
    fun invert(bytes: ByteArray): ByteArray? {
        val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        return png(src.width, src.height) { x, y -> src.getRGB(x, y).inv() }
    }

    private fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, rgb(x, y) and 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
