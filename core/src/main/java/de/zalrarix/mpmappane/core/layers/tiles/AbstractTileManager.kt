package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.core.logging.logging
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * Class responsible for managing map tiles. It uses a [MapTileDataProvider] to obtain map tile image data as byte arrays from a given [MapTileSource].
 * If available, a [TileImagePostProcessor] can be used for recoloring or transforming tile images.
 *
 * It uses a [RamTileImageCache] to store rendered images.
 *
 * Tile loading happens asynchronously on a CoroutineScope, but is skipped for tiles that are already in the ram tile image cache
 *
 * The specific type of tile is determined by a subclass.
 *
 * @param tileSource The [MapTileSource] to use
 * @param mapTileDataProviderFactory Registry for [MapTileDataProvider]s
 * @param textureViewManager A [TileTextureViewManager] for managing the tiles.
 * @param gf geometry factory for managing geometries,
 * @param I the type of image representation
 */
abstract class AbstractTileManager<I : Any>(
	tileSource: MapTileSource,
	private val mapTileDataProviderFactory: MapTileDataProviderFactory,
	textureViewManager: TileTextureViewManager,
	val gf: GeometryFactoryExt
) {

	companion object {
		private val log = logging()
		/**
		 * Used only to number the scheduler coroutine names.
		 */
		private var schedulerInstanceCounter = 0

		private val requestID = AtomicLong()

		/**
		 * Each new tile image data generation request needs an ID, so their results can be identified later.
		 */
		private fun newRequestID(): Long = requestID.incrementAndGet()
	}

	private val tileTextureViewManager: TileTextureViewManager = textureViewManager

	private var ramTileImageCache: RamTileImageCache<I>? = null

	private var mapTileDataProvider: MapTileDataProvider? = null

	/**
	 * MappingInfo for the current target projection, valid for the given [tileSchemeSettings].
	 */
	var mappingInfo: MappingInfo? = null
		private set

	private var _tileSource: MapTileSource? = null
	val tileSource get() = _tileSource!!

	private var _tileSchemeSettings: TileSchemeSettings? = null
	val tileSchemeSettings get() = _tileSchemeSettings!!

	val dpi: Double get() = tileSchemeSettings.DPI
	val zoomLevel: Int get() = tileSchemeSettings.zoomLevel

	val minZoomLevel: Int get() = mapTileDataProvider!!.getMinZoom()
	val maxZoomLevel: Int get() = mapTileDataProvider!!.getMaxZoom()

	private var tileImagePostProcessor: TileImagePostProcessor? = null

	/**
	 * Unbounded, so trySend in addImages fails only after the channel is closed by dispose.
	 */
	private val executionQueue = Channel<Set<TileID>>(capacity = Channel.UNLIMITED)

	private val scope: CoroutineScope

	init {
		schedulerInstanceCounter++

		initTileSource(tileSource)

		// With a SupervisorJob, a failing child coroutine does not cancel the scope itself.
		scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("${this::class.simpleName}-Scheduler$schedulerInstanceCounter"))

		// A single consumer handles batches one at a time, in send order, and gives each batch a
		// new request ID. The loop ends when the channel is closed.
		scope.launch {
			for (requestedTileIDs in executionQueue) {
				mapTileDataProvider!!.requestTileData(::doAddImageFromSource, newRequestID(), requestedTileIDs)
			}
		}
	}

	fun dispose() {
		executionQueue.close()
		scope.cancel()
		mapTileDataProvider?.dispose()
	}

	private fun initTileSource(tileSource: MapTileSource) {
		mapTileDataProvider?.dispose()
		mapTileDataProvider = mapTileDataProviderFactory.getMapTileDataProvider(tileSource)
		_tileSource = tileSource
		_tileSchemeSettings = TileSchemeSettings(
			tileScheme = tileSource.tileScheme,
			projection = tileSource.tileProjection,
			tileWidth = tileSource.nominalTileSize,
			tileHeight = tileSource.nominalTileSize
		)
		// A fresh cache per source, so images from the previous source are never reused.
		ramTileImageCache = RamTileImageCache()
	}

	/**
	 * set a tile image post processor
	 */
	fun setTileImagePostProcessor(tileImagePostProcessor: TileImagePostProcessor?) {
		this.tileImagePostProcessor = tileImagePostProcessor
		// Cached images went through the previous post processor, so they are dropped and loaded
		// again.
		ramTileImageCache!!.clear()
	}

	private fun cancelCurrentLoading() {
		// Drops only batches the consumer has not taken yet. A batch already handed to the
		// provider still delivers results; doAddImageFromSource filters them by zoom level.
		while (executionQueue.tryReceive().isSuccess) {
			// just discard
		}
	}

	fun setTileSource(tileSource: MapTileSource) {
		if (_tileSource !== tileSource) {
			clear()
			initTileSource(tileSource)
		}
	}

	fun setTheme(theme: String) {
		if (_tileSource!!.theme != theme) {
			clear()
			_tileSource = _tileSource!!.withTheme(theme)
			mapTileDataProvider?.dispose()
			// The provider is obtained for a source, so it is replaced together with the themed
			// source.
			mapTileDataProvider = mapTileDataProviderFactory.getMapTileDataProvider(tileSource)
		}
	}

	/**
	 * Called by a view, when there is a map movement or zoom change.
	 *
	 * @param targetProjection the actual projection of the view
	 * @param zoomLevel the zoom level of the view
	 * @param maxDist the maximum error.
	 * @param dpi the target DPI.
	 * @param newProjection this signals that the projection has changed, so that old transformations can be cleared up
	 * @param newZoom this signals that the zoom has changed, so eventually more or less images are needed
	 */
	fun createMappingInfo(
		targetProjection: Projection,
		zoomLevel: Int,
		maxDist: Double,
		dpi: Double,
		newProjection: Boolean,
		newZoom: Boolean
	) {
		if (newZoom) {
			cancelCurrentLoading()
		}
		if (tileSchemeSettings.DPI != dpi) {
			cancelCurrentLoading()
		}

		// Replaced after cancelling, so later zoom-level checks in addImages and
		// doAddImageFromSource use the new zoom.
		_tileSchemeSettings = tileSchemeSettings.withDPI(dpi).withZoomLevel(zoomLevel)
		val tileProjection = tileSource.tileProjection
		mappingInfo = MappingInfoImpl(
			targetProjection = targetProjection,
			sourceProjection = tileProjection,
			tileSchemeSettings = tileSchemeSettings,
			maxDist = maxDist,
			gf = gf
		)
		tileTextureViewManager.setMappingInfo(mappingInfo!!, newProjection, newZoom)
	}

	fun clearTextureView() {
		tileTextureViewManager.clear()
	}

	/**
	 * Remove all tiles from cache
	 */
	fun clear() {
		cancelCurrentLoading()
		ramTileImageCache!!.clear()
		tileTextureViewManager.clear()
	}

	/**
	 * determines whether we have a clean state, which means, that no tiles are in the texture view manager.
	 *
	 * @return true, if the texture view manager is empty.
	 */
	fun isClear(): Boolean {
		return tileTextureViewManager.isEmpty()
	}

	fun clearCache() {
		ramTileImageCache!!.clear()
	}

	fun tileIndex(coordinate: ProjectedCoordinate): TileID {
		return tileSchemeSettings.getTileID(coordinate.x, coordinate.y)
	}

	protected abstract fun doCreateImage(tileContentBytes: ByteArray, tileSize: Int, format: String): I?

	protected abstract fun getTileImageCodec(image: I): TileImageCodec<I>

	/**
	 * create a texture image for a given map tile image
	 */
	private fun createImage(tileContentBytes: ByteArray?, tileID: TileID): I? {
		if (tileContentBytes == null) {
			return null
		}

		val mapTileDataProvider = this.mapTileDataProvider!!

		// Example: nominal size 256 with render scale 2 gives a 512 pixel image.
		val tileSize = mapTileDataProvider.nominalTileSize * mapTileDataProvider.intRenderScale
		val format = mapTileDataProvider.format
		var image = doCreateImage(tileContentBytes, tileSize, format) ?: return null

		if (tileImagePostProcessor != null) {
			try {
				val tileImageCodec = getTileImageCodec(image)
				tileImagePostProcessor!!.process(tileImageCodec, tileSchemeSettings, tileID)
				// A null processedImage makes !! throw, which is caught like a processor failure;
				// the unprocessed image is returned in both cases.
				image = tileImageCodec.processedImage()!!
			} catch (e: Exception) {
				log.error(e) { "Could not process tile image." }
			}
		}

		return image
	}

	fun setNewTileIDs(newTileIDs: Set<TileID>) {
		cancelCurrentLoading()
		val currentTileIDs = tileTextureViewManager.getTileIDs()
		// Tiles present in both sets are left untouched; only the differences are removed or
		// loaded.
		val removedTileIDs = currentTileIDs - newTileIDs
		val addedTileIDs = newTileIDs - currentTileIDs

		removeImages(removedTileIDs)
		addImages(addedTileIDs)
	}

	private fun removeImages(removedTileIDs: Set<TileID>) {
		if (removedTileIDs.isNotEmpty()) {
			for (tileID in removedTileIDs) {
				removeImage(tileID)
			}
		}
	}

	/**
	 * Add all images from the set. Information about images, which are not in cache are collected to a set of needed images
	 */
	private fun addImages(tileIDSet: Set<TileID>) {
		val mutTileIDSet = tileIDSet.toMutableSet()
		if (mutTileIDSet.isNotEmpty()) {
			val iterator = mutTileIDSet.iterator()
			while (iterator.hasNext()) {
				val tileID = iterator.next()
				// Tiles at another zoom level skip the cache lookup and stay in the set to be
				// queued.
				if (tileID.z == zoomLevel) {
					val image = ramTileImageCache!!.get(tileID)
					if (image != null) {
						iterator.remove()
						tileTextureViewManager.add(tileID, image)
					}
				}
			}

			// Everything not served from the cache goes out as one batch.
			if (mutTileIDSet.isNotEmpty()) {
				executionQueue.trySend(mutTileIDSet)
			}
		}
	}

	/**
	 * A callback method for [MapTileDataProvider] to load tile images.
	 *
	 * @param tileID the [TileID] of the tile
	 * @param requestID a requestID used to identify request.
	 * @param tileDataBytes the image bytes of the tile
	 */
	internal fun doAddImageFromSource(tileID: TileID, requestID: Long, tileDataBytes: ByteArray?) {
		// Null or empty data is ignored without logging. The zoom is checked again because it may
		// have changed while the request was pending.
		if (tileDataBytes != null && tileDataBytes.isNotEmpty()) {
			if (tileID.z == zoomLevel) { // add only if tile is relevant to the current zoom level
				val image = createImage(tileDataBytes, tileID)
				if (image == null) {
					// There might be a different problem with dpi settings or similar.
					log.error { "Image cannot be optained for tileID: ${tileSource.getLocalTileUri(tileID)}" }
				} else {
					// Cached first, so a later addImages can serve this tile without a new
					// request.
					ramTileImageCache!!.put(tileID, image)
					tileTextureViewManager.add(tileID, image)
				}
			}
		}
	}

	private fun removeImage(tileID: TileID) {
		tileTextureViewManager.remove(tileID)
	}
}
