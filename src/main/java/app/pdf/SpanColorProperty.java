/*
 * Exposes a SpanColorHolder's color field as an Integer Property, so a property animator can read
 * and set it on the holder.
 */
package app.pdf;

import android.util.Property;

import app.reader.span.SpanColorHolder;

public final class SpanColorProperty
  extends Property
{
  public SpanColorProperty()
  {
    super(Integer.class, "MUTABLE_BACKGROUND_COLOR_SPAN_FC_PROPERTY");
  }

  public final Object get(Object object)
  {
    return ((SpanColorHolder)(object)).color;
  }

  public final void set(Object object, Object value)
  {
    ((SpanColorHolder)object).color = (Integer)value;
  }
}
