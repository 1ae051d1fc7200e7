/*
 * Applies the font picked in a spinner to the EPUB reader once the reader has marked the spinner
 * as touched. The position indexes Font.values() in declaration order. That font's name is looked
 * up in the holder's map, with Font.DEFAULT as the fallback. The result goes to the pager adapter
 * at the current reading position before the reader restyles.
 */
package app.pdf;

import android.view.View;
import android.widget.AdapterView;

import font.FontHolder;

import co.ixtara.reader.api.Font;

public final class FontSelectListener implements AdapterView.OnItemSelectedListener
  {
     public final EpubReaderFragment reader;

     public final FontHolder fontHolder;

    public FontSelectListener(EpubReaderFragment reader, FontHolder fontHolder)
    {
      this.reader = reader;
      this.fontHolder = fontHolder;
    }



    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Selections reported before that flag is set are ignored.
      if (! reader.fontSpinnerTouched) {
        return;
      }

      FontHolder holder = fontHolder;
      String name = null;
      {
        int numItems = Font.values().length;
        String[] fonts = new String[numItems];
        Font[] f = Font.values();
        for (int i = 0; i < numItems; i++) {
          fonts[i] = f[i].getName();
        }
        name = (fonts)[position];
      }


      Font font = holder.fonts.get(name);
      if (font == null) {
        font = Font.DEFAULT;
      }
      reader.settingsChanged = true;
      reader.pagerAdapter.setFont(reader.readingPosition, font);
      reader.font = font;
      reader.notifyStyleChanged();
      reader.fontDropdownAdapter.selectedPosition = position;
    }

    public final void onNothingSelected(AdapterView<?> adapterView)
    {
    }
  };
