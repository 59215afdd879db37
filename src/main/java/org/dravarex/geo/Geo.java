/*
 * Geographic helpers on JTS geometries that read x as longitude and y as latitude in degrees.
 * Distances use the haversine formula and bearings the initial great-circle course. The LineString
 * methods first sum haversine segment lengths, then find a position by fraction of that total.
 * Within a segment, points are interpolated linearly in degree space by coordinateAlong, not along
 * the great circle. The only state is the GeometryFactory used to build returned points and line
 * strings.
 */
package org.dravarex.geo;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;

/**
 * Collection of geographical helper methods.
 */
public class Geo {
  /**
   * Mean Earth radius; calculateDistance multiplies the central angle in radians by it to give
   * meters.
   */
  private static final int EARTH_RADIUS_METERS = 6371 * 1000;
  private static final int EARTH_CIRCUMFERENCE_METERS = 40075 * 1000;
  private static final int DEGREES_IN_CIRCLE = 360;
  private final GeometryFactory geometryFactory;


  public Geo(final GeometryFactory geometryFactory) {
    this.geometryFactory = geometryFactory;
  }

  public Geo() {
    this(new GeometryFactory());
  }

  /**
   * Haversine distance in meters. Example: (0,0) to (1,0) gives dX = π/180, so a ≈ 7.615e-5 and c
   * ≈ 0.017453, for about 111,195 m.
   */
  public double calculateDistance(final Coordinate coordinateA, final Coordinate coordinateB) {
    double aYRadians = Math.toRadians(coordinateA.y);
    double bYRadians = Math.toRadians(coordinateB.y);
    double dX = Math.toRadians(coordinateB.x - coordinateA.x);
    double dY = Math.toRadians(coordinateB.y - coordinateA.y);

    double a = Math.cos(aYRadians) * Math.cos(bYRadians) * Math.sin(dX / 2) * Math.sin(dX / 2)
        + Math.sin(dY / 2) * Math.sin(dY / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return EARTH_RADIUS_METERS * c;
  }

  public double calculateDistance(final Point pointA, final Point pointB) {
    return calculateDistance(pointA.getCoordinate(), pointB.getCoordinate());
  }

  /**
   * Initial bearing in degrees clockwise from north. atan2 yields -180..180, so 360 is added
   * before the modulo to map it into 0..360. Example: (0,0) to (1,0) gives y = sin(1°) and x = 0,
   * so the result is 90.
   */
  public double calculateBearing(final Coordinate from, final Coordinate to) {
    double fromXRadians = Math.toRadians(from.x);
    double fromYRadians = Math.toRadians(from.y);
    double toXRadians = Math.toRadians(to.x);
    double toYRadians = Math.toRadians(to.y);

    double y = Math.sin(toXRadians - fromXRadians) * Math.cos(toYRadians);
    double x = Math.cos(fromYRadians) * Math.sin(toYRadians)
        - Math.sin(fromYRadians) * Math.cos(toYRadians) * Math.cos(toXRadians - fromXRadians);
    double theta = Math.atan2(y, x);
    return (Math.toDegrees(theta) + DEGREES_IN_CIRCLE) % DEGREES_IN_CIRCLE;
  }

  public double calculateBearing(final Point from, final Point to) {
    return calculateBearing(from.getCoordinate(), to.getCoordinate());
  }

  /**
   * Smallest angle between two bearings, in 0..180. Example: 350 and 10 give an absolute
   * difference of 340, which is over 180, so the result is 20.
   */
  public double calculateBearingDifference(final double bearingA, final double bearingB) {
    double difference = Math.abs(bearingB - bearingA) % DEGREES_IN_CIRCLE;
    return difference > 180 ? DEGREES_IN_CIRCLE - difference : difference;
  }

  /**
   * Calculates the fraction of the distance of a LineString, when it would be projected onto the LineString.
   */
  public double projectOnLineString(final Coordinate coordinate,
                                    final LineString lineString) {
    double totalLength = 0.;
    Double minDistance = null;
    Double distanceAlong = null;

    // For each segment, the point is projected and the distance to that projection measured. The
    // segment with the nearest projection wins, and the strict < keeps the earlier segment on
    // ties. distanceAlong is the length before that segment plus its covered part.
    for (int i = 1; i < lineString.getNumPoints(); i++) {
      Coordinate from = lineString.getCoordinateN(i - 1);
      Coordinate to = lineString.getCoordinateN(i);
      double segmentLength = calculateDistance(from, to);
      double fraction = project(coordinate, from, to);

      // calculate closest point on this segment
      Coordinate projectionPoint = coordinateAlong(from, to, fraction);
      double projectionDistance = calculateDistance(coordinate, projectionPoint);

      if (minDistance == null || projectionDistance < minDistance) {
        minDistance = projectionDistance;
        distanceAlong = totalLength + segmentLength * fraction;
      }

      totalLength += segmentLength;
    }
    // Only reached when the loop never ran, i.e. the line has fewer than two points.
    if (distanceAlong == null) {
      throw new IllegalStateException();
    }
    return distanceAlong / totalLength;
  }


  /**
   * Returns the {@link Coordinate} that is at the given fraction on the {@link LineString}.
   */
  public Coordinate calculateCoordinateAlongLineString(final LineString lineString, final double fraction) {
    // Exact 0 and 1 return the end vertices directly, without measuring any segment.
    if (fraction < 0. || fraction > 1.) {
      throw new IllegalArgumentException("Fraction should be between 0 and 1");
    }
    if (fraction == 0) {
      return lineString.getCoordinateN(0);
    }
    if (fraction == 1) {
      return lineString.getCoordinateN(lineString.getNumPoints() - 1);
    }

    // simple case
    if (lineString.getNumPoints() == 2) {
      Coordinate from = lineString.getCoordinateN(0);
      Coordinate to = lineString.getCoordinateN(1);
      return coordinateAlong(from, to, fraction);
    }

    List<Double> segmentLengths = new ArrayList<>();
    double totalLength = 0.;
    for (int i = 1; i < lineString.getNumPoints(); i++) {
      Coordinate from = lineString.getCoordinateN(i - 1);
      Coordinate to = lineString.getCoordinateN(i);
      double segmentLength = calculateDistance(from, to);
      segmentLengths.add(segmentLength);
      totalLength += segmentLength;
    }

    double distanceAlong = totalLength * fraction;
    int i = 0;
    // Remaining distance is reduced segment by segment. The strict > places a distance equal to a
    // vertex at the end of the earlier segment. Example: lengths 100 and 300 at fraction 0.5 give
    // 200, then 100 on segment 1, so the segment fraction is 1/3.
    while (distanceAlong > segmentLengths.get(i)) {
      distanceAlong -= segmentLengths.get(i);
      i++;
    }
    double fractionAlongSegment = distanceAlong / segmentLengths.get(i);
    Coordinate from = lineString.getCoordinateN(i);
    Coordinate to = lineString.getCoordinateN(i + 1);
    return coordinateAlong(from, to, fractionAlongSegment);
  }

  /**
   * Returns the {@link Point} that is at the given fraction on the {@link LineString}.
   */
  public Point calculatePointAlongLineString(final LineString lineString, final double fraction) {
    Coordinate coordinate = calculateCoordinateAlongLineString(lineString, fraction);
    return geometryFactory.createPoint(coordinate);
  }

  /**
   * Joins some connected LineStrings (e.g. the last coordinate of the first is the same as the first coordinate of
   * the second).
   */
  public LineString joinLineStrings(final List<LineString> lineStrings) {
    // Each line must start at the coordinate where the previous one ended, using JTS
    // Coordinate.equals on x and y. Only coordinates after each start are appended, so junctions
    // appear once. The first line's start is seeded here, so its own check always passes.
    if (lineStrings.isEmpty()) {
      throw new IllegalArgumentException("At least one line string expected");
    }
    LineString firstLineString = lineStrings.get(0);
    Coordinate currentCoordinate = firstLineString.getCoordinateN(0);
    List<Coordinate> coordinates = new ArrayList<>();
    coordinates.add(currentCoordinate);

    for (LineString lineString : lineStrings) {
      Coordinate firstCoordinate = lineString.getCoordinateN(0);
      if (!firstCoordinate.equals(currentCoordinate)) {
        throw new IllegalArgumentException("Line strings are not connected");
      }
      for (int i = 1; i < lineString.getNumPoints(); i++) {
        currentCoordinate = lineString.getCoordinateN(i);
        coordinates.add(currentCoordinate);
      }
    }
    return geometryFactory.createLineString(coordinates.toArray(Coordinate[]::new));
  }

  /**
   * Returns the part of the line string between the two fractions of the line string.
   */
  public LineString sliceLineString(final LineString lineString, final double startFraction,
                                    final double stopFraction) {
    List<Double> segmentLengths = new ArrayList<>();
    double totalLength = 0.;
    for (int i = 1; i < lineString.getNumPoints(); i++) {
      Coordinate from = lineString.getCoordinateN(i - 1);
      Coordinate to = lineString.getCoordinateN(i);
      double segmentLength = calculateDistance(from, to);
      segmentLengths.add(segmentLength);
      totalLength += segmentLength;
    }
    // Both fractions become distances in meters along the line, so they can be compared with
    // running segment totals.
    double startLength = totalLength * startFraction;
    double stopLength = totalLength * stopFraction;
    double lengthSoFar = 0.;
    List<Coordinate> coordinates = new ArrayList<>();

    for (int i = 1; i < lineString.getNumPoints(); i++) {
      double segmentLength = segmentLengths.get(i - 1);
      double nextLengthSoFar = lengthSoFar + segmentLength;
      Coordinate from = lineString.getCoordinateN(i - 1);
      Coordinate to = lineString.getCoordinateN(i);

      // The start point is interpolated in the first segment whose end reaches startLength; the
      // isEmpty test keeps it to one. Example: lengths 100 and 100 with fractions 0.25 and 0.75
      // give startLength 50. In segment one, overshoot 50 yields fractionAlong 0.5.
      if (nextLengthSoFar >= startLength && coordinates.isEmpty()) {
        // it is the first point
        //      calculate the point in the current segment
        double overshoot = nextLengthSoFar - startLength;

        double fractionAlong = (segmentLength - overshoot) / segmentLength;
        Coordinate start = coordinateAlong(from, to, fractionAlong);
        coordinates.add(start);
      }

      // Interior vertices strictly between start and stop are added. This runs after the start
      // check, so they follow the start point. In the example above, the middle vertex (100 m) is
      // added while handling segment two.
      if (lengthSoFar > startLength &&
          lengthSoFar < stopLength) {
        // add point along the way
        coordinates.add(from);
      }

      // The stop point is interpolated in the same way, and break ends the walk. In the example,
      // stopLength 150 falls at the middle of segment two, giving three coordinates in total.
      if (nextLengthSoFar >= stopLength) {
        // it is the last point
        //      calculate the point in the current segment
        double overshoot = nextLengthSoFar - stopLength;

        double fractionAlong = (segmentLength - overshoot) / segmentLength;
        Coordinate stop = coordinateAlong(from, to, fractionAlong);
        coordinates.add(stop);
        break;
      }

      lengthSoFar = nextLengthSoFar;
    }
    return geometryFactory.createLineString(coordinates.toArray(Coordinate[]::new));
  }

  /**
   * Approximate a circle of the given center with the given radius in meters using 32 points.
   */
  public Polygon approximateCircle(final Coordinate center, final double radius) {
    return approximateCircle(center, radius, 32);
  }

  /**
   * Approximate a circle of the given center with the given radius in meters using the given number of points.
   */
  public Polygon approximateCircle(final Coordinate center, final double radius, final int numberOfPoints) {
    // Meters are turned into degrees of longitude. A degree of longitude shrinks with
    // cos(latitude), so the width grows toward the poles. Example: radius 1000 at the equator
    // gives about 0.017966°, and at 60° latitude about 0.035933°.
    double width = 2 * radius / ((EARTH_CIRCUMFERENCE_METERS *
        Math.cos(Math.toRadians(center.getY()))) / DEGREES_IN_CIRCLE);
    // The division is done in double, as for the width: 111319.44 meters per degree of latitude,
    // so at the equator the height equals the width.
    double height = 2 * radius / (1. * EARTH_CIRCUMFERENCE_METERS / DEGREES_IN_CIRCLE);

    // The ellipse is built by a shape factory that is not given this class's geometryFactory.
    GeometricShapeFactory geometricShapeFactory = new GeometricShapeFactory();
    geometricShapeFactory.setCentre(center);
    geometricShapeFactory.setWidth(width);
    geometricShapeFactory.setHeight(height);
    geometricShapeFactory.setNumPoints(numberOfPoints);
    return geometricShapeFactory.createEllipse();
  }


  /**
   * Exact endpoint matches return early, which also avoids dividing by d2 = 0 when the coordinate
   * equals coordinateA.
   */
  private double project(final Coordinate coordinate, final Coordinate coordinateA, final Coordinate coordinateB) {
    if (coordinate.equals(coordinateA)) {
      return 0;
    }
    if (coordinate.equals(coordinateB)) {
      return 1;
    }

    double d1 = calculateDistance(coordinateA, coordinateB);
    double d2 = calculateDistance(coordinateA, coordinate);
    double d3 = calculateDistance(coordinateB, coordinate);

    // apply the law of cosines
    double d1Square = d1 * d1;
    double d2Square = d2 * d2;
    double d3Square = d3 * d3;

    // Cosine of the angle at coordinateA between the segment and the point. cos times d2 is the
    // length of the projection along the segment.
    double cos =
        (d2Square + d1Square - d3Square) / (2 * d2 * d1);

    double d = cos * d2;
    double fraction = d / d1;
    // Clamping snaps points beyond either end to that endpoint. Example: d1 = 100, d2 = 60, d3 =
    // 80 give cos 0.6, so the projection is 36 and the fraction 0.36.
    return Math.min(Math.max(fraction, 0), 1);
  }

  /**
   * Linear interpolation in degrees; the new Coordinate carries only x and y.
   */
  private Coordinate coordinateAlong(Coordinate from, Coordinate to, double fraction) {
    double x = from.x + (to.x - from.x) * fraction;
    double y = from.y + (to.y - from.y) * fraction;
    return new Coordinate(x, y);
  }
}
