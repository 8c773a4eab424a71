/**
 * Plays the animations stored in a Sprite. An animation is a run of animation frames, each with
 * its own frame, offset and time in milliseconds.
 */
final class Animator {
    /**
     * The view table: [0][4] and [0][5] are the level's width and height in pixels, [0][12] the
     * view's left edge and [0][13] its top edge. The camera moves the edges.
     */
    static int[][] viewTable = new int[1][14];

    Sprite sprite;
    int animation = -1;
    int frame;
    int drawX;
    int drawY;
    private int loops;
    private int elapsed;
    private boolean reverse;
    private boolean finished = true;
    // 0 as drawn, 2 mirrored (the MIDP transform code).
    private int mirror;

    /** An animator at x, y that starts playing the sprite's first animation for ever. */
    Animator(Sprite sheet, int x, int y) {
        sprite = sheet;
        drawX = x;
        drawY = y;
        play(0, -1);
    }

    /** The view's top edge in pixels. */
    static int getOffsetY() {
        return viewTable[0][13];
    }

    /**
     * Starts an animation for a number of runs, -1 for ever; -1 as animation draws nothing. The
     * animation already playing and not finished goes on undisturbed.
     */
    void play(int anim, int runs) {
        start(anim, runs, false);
    }

    void playReverse(int anim, int runs) {
        start(anim, runs, true);
    }

    private void start(int anim, int runs, boolean backwards) {
        if (anim == animation && backwards == reverse && !finished) {
            return;
        }
        animation = anim;
        loops = runs;
        reverse = backwards;
        elapsed = 0;
        // A negative animation or one with no frames is finished at once, so advance and draw do
        // nothing for it.
        finished = anim < 0 || frameCount() == 0;
        // Playing backwards starts on the last frame, but only when there are frames, so frame
        // never becomes -1.
        frame = backwards && !finished ? frameCount() - 1 : 0;
    }

    /** Steps the animation by ms milliseconds of its frames' times. */
    void advance(int ms) {
        if (finished) {
            return;
        }
        elapsed += ms;
        int time;
        // A frame time below 1 counts as 1, or a zero time would loop for ever. A long step can
        // pass several frames in one call.
        while (!finished && elapsed >= (time = Math.max(1, sprite.getTileTime(animation, frame)))) {
            elapsed -= time;
            int next = reverse ? frame - 1 : frame + 1;
            if (next < 0 || next >= frameCount()) {
                // Runs of 0 or -1 never count down. With runs 2 the animation stops at the end of
                // its second pass and stays on its last frame.
                if (loops > 0 && --loops == 0) {
                    finished = true;
                    elapsed = 0;
                    break;
                }
                next = reverse ? frameCount() - 1 : 0;
            }
            frame = next;
        }
    }

    boolean isFinished() {
        return finished;
    }

    void setFrame(int f) {
        frame = f;
        elapsed = 0;
    }

    int frameCount() {
        return animation < 0 ? 0 : sprite.getSequenceLength(animation);
    }

    void setMirror(int m) {
        mirror = m;
    }

    int getMirror() {
        return mirror;
    }

    /** Draws the current animation frame at drawX, drawY on MathUtil.graphics. */
    void draw() {
        if (animation < 0 || frameCount() == 0) {
            return;
        }
        // Mirror code 2 gives flip flag 1, and code 0 gives 0.
        sprite.drawSequenceFrame(MathUtil.graphics, animation, frame, drawX, drawY, mirror >> 1 & 1, 0, 0);
    }
}
