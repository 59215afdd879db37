/*
 * Unit tests for Geo check distance, bearing, projection, interpolation, joining, slicing and
 * circle approximation against hand-worked values. Coordinates are x = longitude and y = latitude
 * in degrees, as the Paris/London and latitude-60 cases show.
 */
package org.dravarex.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

class GeoTest {
  /**
   * Arc length of one degree on a sphere of radius 6371000 m, about 111195 m.
   */
  private static final double METERS_PER_DEGREE_ON_EQUATOR = Math.PI * 6371000 / 180;
  private final GeometryFactory factory = new GeometryFactory();
  private final Geo geo = new Geo(factory);

  /**
   * Reads xy as consecutive x,y pairs; integer division drops an odd trailing value.
   */
  private LineString line(final double... xy) {
    Coordinate[] coordinates = new Coordinate[xy.length / 2];
    for (int i = 0; i < coordinates.length; i++) {
      coordinates[i] = new Coordinate(xy[2 * i], xy[2 * i + 1]);
    }
    return factory.createLineString(coordinates);
  }

  private Point point(final double x, final double y) {
    return factory.createPoint(new Coordinate(x, y));
  }

  @Test
  void distanceIsHaversineInMeters() {
    // One degree along the equator is a one-degree great-circle arc, so haversine must equal
    // exactly this constant.
    assertEquals(METERS_PER_DEGREE_ON_EQUATOR,
        geo.calculateDistance(new Coordinate(0, 0), new Coordinate(1, 0)), 1e-6);
    // Paris to London is about 344 km.
    assertEquals(344_000, geo.calculateDistance(point(2.3522, 48.8566), point(-0.1276, 51.5072)), 1_000);
  }

  @Test
  void bearingIsClockwiseFromNorthBetweenZeroAnd360() {
    // Due west yields 270 rather than -90, so bearings are kept in [0, 360).
    assertEquals(270, geo.calculateBearing(new Coordinate(0, 0), new Coordinate(-1, 0)), 1e-9);
    assertEquals(90, geo.calculateBearing(point(0, 0), point(1, 0)), 1e-9);
  }

  @Test
  void bearingDifferenceIsTheSmallerAngle() {
    // 350 to 10 crosses north: raw difference 340, smaller angle 360 - 340 = 20.
    assertEquals(20, geo.calculateBearingDifference(350, 10), 1e-9);
    assertEquals(30, geo.calculateBearingDifference(10, 40), 1e-9);
  }

  @Test
  void projectionIsTheFractionOfTheLength() {
    // The point drops onto x = 1.5 of a line of length 2, giving 1.5 / 2 = 0.75; the 0.1 offset
    // does not count. An empty line throws.
    assertEquals(0.75, geo.projectOnLineString(new Coordinate(1.5, 0.1), line(0, 0, 1, 0, 2, 0)), 1e-3);
    assertThrows(IllegalStateException.class,
        () -> geo.projectOnLineString(new Coordinate(0, 0), factory.createLineString()));
  }

  @Test
  void coordinateAndPointAlongLineString() {
    LineString lineString = line(0, 0, 1, 0, 1, 1);
    // 0.75 of length 2 is 1.5: past the first unit segment, then 0.5 up the second, giving (1,
    // 0.5).
    Coordinate coordinate = geo.calculateCoordinateAlongLineString(lineString, 0.75);
    assertEquals(1, coordinate.x, 1e-9);
    assertEquals(0.5, coordinate.y, 1e-9);
    assertEquals(new Coordinate(1, 1), geo.calculatePointAlongLineString(lineString, 1).getCoordinate());
    assertThrows(IllegalArgumentException.class, () -> geo.calculateCoordinateAlongLineString(lineString, 1.5));
  }

  @Test
  void joinsConnectedLineStrings() {
    // The shared vertex (1, 0) appears once; an empty list or a gap between pieces is rejected.
    assertEquals(line(0, 0, 1, 0, 1, 1), geo.joinLineStrings(List.of(line(0, 0, 1, 0), line(1, 0, 1, 1))));
    assertThrows(IllegalArgumentException.class, () -> geo.joinLineStrings(List.of()));
    assertThrows(IllegalArgumentException.class,
        () -> geo.joinLineStrings(List.of(line(0, 0, 1, 0), line(2, 0, 3, 0))));
  }

  @Test
  void sliceKeepsTheVertexBetweenStartAndStop() {
    // 0.25 and 0.75 of length 2 cut at x = 0.5 and 1.5, keeping the interior vertex.
    LineString slice = geo.sliceLineString(line(0, 0, 1, 0, 2, 0), 0.25, 0.75);
    assertEquals(3, slice.getNumPoints());
    assertEquals(0.5, slice.getCoordinateN(0).x, 1e-9);
    assertEquals(new Coordinate(1, 0), slice.getCoordinateN(1));
    assertEquals(1.5, slice.getCoordinateN(2).x, 1e-9);
  }

  @Test
  void circleHasTheGivenPointsAndWidensWithLatitude() {
    // The ring repeats its first point at the end.
    Polygon circle = geo.approximateCircle(new Coordinate(0, 0), 1000);
    // 32 points by default plus the closing repeat; 8 gives 9.
    assertEquals(33, circle.getNumPoints());
    assertEquals(9, geo.approximateCircle(new Coordinate(0, 0), 1000, 8).getNumPoints());
    Envelope equator = circle.getEnvelopeInternal();
    Envelope north = geo.approximateCircle(new Coordinate(0, 60), 1000).getEnvelopeInternal();
    assertEquals(equator.getWidth(), equator.getHeight(), 1e-12);
    // At latitude 60 a degree of longitude is cos 60 = 0.5 as long, so the same radius spans twice
    // the longitude.
    assertEquals(2 * equator.getWidth(), north.getWidth(), 1e-12);
  }
}
