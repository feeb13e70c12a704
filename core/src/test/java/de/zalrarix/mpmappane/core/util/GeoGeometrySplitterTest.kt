/*
 * Tests splitting lon/lat geometries where they cross the date line. A line comes back as two
 * parts, a ring as two closed rings, and a geometry that does not cross comes back unchanged.
 * Invalid central meridians and ranges are refused with IllegalArgumentException.
 */
package de.zalrarix.mpmappane.core.util

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GeoGeometrySplitterTest {

    private val gf = GeometryFactoryExt()
    private val splitter = GeoGeometrySplitter(gf, Ellipsoid.WGS84)

    /**
     * Takes lon, lat pairs; an odd trailing value is dropped.
     */
    private fun coordinates(vararg lonLat: Double) = Array(lonLat.size / 2) { Coordinate(lonLat[2 * it], lonLat[2 * it + 1]) }

    private fun lons(geometry: Geometry) = geometry.coordinates.map { it.x }

    @Test
    fun lineOverTheDateLineIsSplitIntoOnePartOnEachSide() {
        val split = splitter.split(gf.createLineString(coordinates(170.0, 0.0, -170.0, 10.0)))

        // Going from 170° to -170° crosses ±180°, so two parts are expected, with the 170° side
        // first.
        assertEquals(2, split.numGeometries)
        val west = lons(split.getGeometryN(0))
        val east = lons(split.getGeometryN(1))
        assertTrue(west.isNotEmpty() && west.all { it >= 170.0 && it < 180.0 }, "$west")
        assertTrue(east.isNotEmpty() && east.all { it <= -170.0 && it > -180.0 }, "$east")
        // the cut lies halfway, at the latitude between both ends
        assertEquals(5.0, split.getGeometryN(0).coordinates.maxOf { it.y }, 1e-6)
    }

    @Test
    fun ringOverTheDateLineGivesOneRingOnEachSide() {
        // A square 20° wide and 20° high across ±180°, from 170° to -170° and from -10° to 10°.
        val ring = gf.createLinearRing(coordinates(170.0, -10.0, -170.0, -10.0, -170.0, 10.0, 170.0, 10.0, 170.0, -10.0))

        val rings = GeoGeometrySplitterUtil(splitter).createSplittedGeoCoordinateRings(ring)

        assertEquals(2, rings.size)
        assertTrue(rings.all { it.isClosed })
        assertTrue(lons(rings[0]).all { it >= 170.0 })
        assertTrue(lons(rings[1]).all { it <= -170.0 })
        // Each ring covers 10° × 20° = 200 square degrees, 400 together, the area of the whole
        // square.
        assertEquals(400.0, rings.sumOf { it.factory.createPolygon(it).area }, 1e-6)
    }

    @Test
    fun geometryThatDoesNotCrossIsLeftAsItIs() {
        val line = gf.createLineString(coordinates(-170.0, 0.0, 0.0, 5.0, 170.0, 10.0))
        // The line passes through 0° rather than ±180°, and the very same instance is expected
        // back.
        assertSame(line, splitter.split(line))

        val ring = gf.createLinearRing(coordinates(10.0, 0.0, 20.0, 0.0, 20.0, 5.0, 10.0, 0.0))
        // A ring that does not cross comes back as a one-element list of itself.
        assertEquals(listOf(ring), GeoGeometrySplitterUtil(splitter).createSplittedGeoCoordinateRings(ring))
    }

    @Test
    fun centralMeridianOutsideTheLongitudeRangeIsRefused() {
        // 190° lies outside -180..180.
        assertFailsWith<IllegalArgumentException> { splitter.centralMeridian = 190.0 }
        // A first argument of -181 is refused at construction.
        assertFailsWith<IllegalArgumentException> { GeoGeometrySplitter(-181.0, 180.0, gf, Ellipsoid.WGS84) }
    }
}
