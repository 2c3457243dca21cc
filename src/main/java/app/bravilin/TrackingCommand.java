/*
 * Holds the parameters of one tracking step: a scale, a target scene, an optional path, a movement
 * kind, raw data, a reversed flag and a duration. Each shorter constructor passes its arguments on
 * to the seven-argument one and fills the rest with null, false or zero.
 */
package app.bravilin;

import app.scene.Scene;

public class TrackingCommand {
  public enum Movement {
    MOVE_OUT,

    MOVE_IN,

    LEFT,

    TOP,

    RIGHT,

    BOTTOM,

    CIRCLE_1,

    CIRCLE_2
  }

  public enum Direction {
    NONE,

    UP,

    DOWN,

    LEFT,

    RIGHT,

    LEFT_UP,

    RIGHT_DOWN,

    LEFT_DOWN,

    RIGHT_UP,

    CIRCLE_1,

    CIRCLE_2
  }


  public float scale;

  public String path;

  public Scene target;

  public Movement movement;

  /**
   * No constructor sets this, so it stays NONE unless it is assigned directly.
   */
  public Direction direction = Direction.NONE;

  public byte[] data;

  public boolean reversed;

  public int duration;

  /**
   * Same as calling the full constructor with path, movement and data null, reversed false and
   * duration 0.
   */
  public TrackingCommand(float scale, Scene target) {
    this(scale, target, null);
  }

  public TrackingCommand(float scale, Scene target, String path) {
    this(scale, target, path, null);
  }

  public TrackingCommand(float scale, Scene target, String path, Movement movement) {
    this(scale, target, path, movement, null);
  }

  public TrackingCommand(float scale, Scene target, String path, Movement movement,
      byte[] data) {
    this(scale, target, path, movement, data, false);
  }

  public TrackingCommand(float scale, Scene target, String path, Movement movement,
      byte[] data, boolean reversed) {
    this(scale, target, path, movement, data, reversed, 0);
  }

  public TrackingCommand(float scale, Scene target, String path, Movement movement,
      byte[] data, boolean reversed, int duration) {
    this.scale = scale;
    this.target = target;
    this.path = path;
    this.movement = movement;
    this.data = data;
    this.reversed = reversed;
    this.duration = duration;
  }
}
