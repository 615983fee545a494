package unnamed;

/**
 * What Clock and SDKMIDlet call on the engine; GameEngine does the work and EngineFacade forwards to it.
 */
public interface EngineApi {
    /**
     * GameEngine's init runs Game.setup once, which loads the texts, the font and the saved data.
     */
    void init();
    void update( long time );
    void render( Painter painter );
    void pause();
    void resume();
    void shutdown();
    void keyReleased( int keyCode, long time );
    void keyPressed( int keyCode, long time );
    void onPointerPressed( int x, int y, long time );
    void onPointerReleased( int x, int y, long time );
    void onPointerDragged( int x, int y, long time );
}
