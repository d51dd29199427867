package matrix.vrml;

import vrml.external.field.EventIn;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFString;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFString;
import vrml.external.field.EventOutSFVec3f;

/**
 * A VRML field value that can travel over the network. Type codes: 6 SFRotation, 7 SFString,
 * 10 SFVec3f; the EAI's own codes for those are 12, 14 and 18.
 */
public abstract class Field {

  public abstract int getType();

  /** Reads the current value of the eventOut. */
  public static Field makeField(EventOut event) throws InvalidFieldException {
    switch (event.getType()) {
      case 18: return new SFVec3f(((EventOutSFVec3f) event).getValue());
      case 12: return new SFRotation(((EventOutSFRotation) event).getValue());
      case 14: return new SFString(((EventOutSFString) event).getValue());
      default: throw new InvalidFieldException("EAI type " + event.getType() + " is not carried");
    }
  }

  /** Writes the value into the eventIn, which must be of the field's type. */
  public static void setEventIn(EventIn event, Field value) throws InvalidFieldException {
    switch (value.getType()) {
      case 10: ((EventInSFVec3f) event).setValue(((SFVec3f) value).getValue()); break;
      case 6: ((EventInSFRotation) event).setValue(((SFRotation) value).getValue()); break;
      case 7: ((EventInSFString) event).setValue(((SFString) value).getValue()); break;
      default: throw new InvalidFieldException("type " + value.getType() + " is not carried");
    }
  }
}
