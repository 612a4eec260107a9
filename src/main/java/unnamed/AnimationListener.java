package unnamed;

/**
 * Told when an animated sprite reaches the end of its commands (once until it is reset).
 */
public interface AnimationListener {

    /**
     * @param key the sprite key (props[1]) of the animation that ended
     * @param animId the id given with Renderer.setListener
     */
    void onAnimationEnd(int key, int animId);
}
