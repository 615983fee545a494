/*
 * Implements EngineApi by passing every lifecycle, render, key and pointer call straight to a
 * GameEngine, with the same arguments. It adds no logic, so all behaviour lives in GameEngine.
 */
package unnamed;

public final class EngineFacade implements EngineApi {

    private GameEngine engine;
    private static volatile int counterA = 0;
    private static volatile int counterB = 0;

    /**
     * The wrapped engine is built here from the Clock and kept for this facade's lifetime.
     */
    public EngineFacade( Clock clock ) {
        this.engine = new GameEngine( clock );
    }

	public final void init() { engine.init(); }
	public final void update( long time ) { engine.update( time ); }
	public final void render( Painter painter ) { engine.render( painter ); }
	public final void pause() { engine.pause(); }
	public final void resume() { engine.resume(); }
	public final void shutdown() { engine.shutdown(); }
	public final void keyReleased( int keyCode, long time ) { engine.keyReleased( keyCode, time); }
	public final void keyPressed( int keyCode, long time ) { engine.keyPressed( keyCode, time ); }
	public final void onPointerPressed( int x, int y, long time ) { engine.onPointerPressed( x, y, time ); }
	public final void onPointerReleased( int x, int y, long time ) { engine.onPointerReleased( x, y, time ); }
	public final void onPointerDragged( int x, int y, long time ) { engine.onPointerDragged( x, y, time ); }
}
