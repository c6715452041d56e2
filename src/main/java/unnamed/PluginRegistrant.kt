package unnamed

/** Registers the plugin channels whose handlers the app holds on the engine's messenger. */
object PluginRegistrant {
    fun register(engine: FlutterEngine) {
        val messenger = engine.dartExecutor.binaryMessenger
        ChannelEndpoint(messenger, "flutter.baseflow.com/geocoding")
            .setHandler(MultiRoleHandler(GeocodingHandler(engine.context)))
        val manager = ShareResultManager()
        engine.activityResultListeners.add(manager::onActivityResult)
        ChannelEndpoint(messenger, "dev.fluttercommunity.plus/share")
            .setHandler(MultiRoleHandler(ShareHandler(engine.context, engine.activity, manager), manager))
    }
}
