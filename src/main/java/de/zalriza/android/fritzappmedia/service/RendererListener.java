/*
 * Declares fifteen callbacks with no default bodies, so every implementer must provide each one.
 */
package de.zalriza.android.fritzappmedia.service;

/**
 * Callbacks for renderer and server discovery, playback state, position and container changes.
 */
public interface RendererListener {

    void onRendererAdded(Renderer renderer);

    void onRendererChanged(Renderer renderer);

    void onRendererRemoved(Renderer renderer);

    void onRendererSelected(Renderer renderer);

    void onServerAdded(Server server);

    void onServerChanged(Server server);

    void onServerRemoved(Server server);

    /**
     * The live flag is passed alongside each new playback state.
     */
    void onStateChanged(Renderer.PlaybackState state, boolean live);

    void onEvent(MediaUrl event);

    /**
     * Position arrives as whole seconds.
     */
    void setPosition(int seconds);

    void onContainerChanged(ContainerItem container, int level);

    void onContainerUpdated(ContainerItem container, int position);

    void onPlaylistsChanged();

    void onStop();

    void onRefresh();

}
