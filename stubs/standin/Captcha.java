/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;

/** Draws a verification code into a small PNG (java.awt, works headless). */
public final class Captcha {
    public static final int WIDTH = 96;
    public static final int HEIGHT = 32;

    private Captcha() {
    }

    public static byte[] png(String code) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(0xF4F4EC));
            g.fillRect(0, 0, WIDTH, HEIGHT);
            Random r = new Random(code.hashCode());
            g.setStroke(new BasicStroke(1f));
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(150 + r.nextInt(80), 150 + r.nextInt(80), 150 + r.nextInt(80)));
                g.drawLine(r.nextInt(WIDTH), r.nextInt(HEIGHT), r.nextInt(WIDTH), r.nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
            int step = (WIDTH - 12) / Math.max(1, code.length());
            for (int i = 0; i < code.length(); i++) {
                g.setColor(new Color(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(100)));
                g.drawString(String.valueOf(code.charAt(i)), 8 + i * step, 23 + r.nextInt(5) - 2);
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
