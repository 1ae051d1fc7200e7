/*
 * Forwards a document view's events to the PDF reader fragment. A page change updates the page
 * display when a position is pending and drops a selection left on another page. A tap on the
 * document toggles the reader controls.
 */
package app.pdf;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.reader.controls.ControlsListener;
import app.reader.controls.ReaderControlsController;
import app.reader.view.BaseReaderView;
import app.reader.view.SelectionHolder;

public final class ReaderViewCallbacks extends BaseReaderView
{

    public ReaderViewCallbacks(PdfReaderFragment docView, FragmentActivity context)
    {
     super(context);
     this.docView = docView;
    }

    public final PdfReaderFragment docView;


    @Override
    public final void onDocMotion()
    {
     Log.i("t", "MuPDFReaderView onDocMotion");
    }

    @Override
    public final void onPageChanged(int index)
    {
     if (docView.document == null)
     {
       return;
     }
     Log.i("t", String.format("%d / %d", new Object[] { Integer.valueOf(index+ 1), Integer.valueOf(docView.document.pageCount) }));

    if ((docView.positionPending))
    {
        // Pages are passed counted from the end: of 10 pages, index 0 gives 10.
        PdfReaderFragment.updatePage(docView, docView.document.pageCount - index);
    }
    if ((  SelectionHolder.current != null) && (  SelectionHolder.current.page != index))
    {
        // The shared selection is cleared before onSelectionCleared runs.
        SelectionHolder.current = null;
       onSelectionCleared();
    }
    }

    @Override
    public final void onTapMainDocArea()
    {
    Log.i("t", "MuPDFReaderView onTapMainDocArea");

     ReaderControlsController controller = docView.controller;
    if (controller == null)
    {
      return;
    }

    if (controller.controlsVisible)
    {
       controller.hideControls();
    } else
    {

     controller. actionBar.show();

       controller.controlsView.setVisibility(View.VISIBLE);
       // A pending hide task is cancelled so it cannot hide the controls just shown.
       controller.handler.removeCallbacks(controller.hideControlsTask);

      BaseReaderFragment listener = controller.listener;
      if (listener != null)
      {
        ((ControlsListener)listener).onControlsVisibilityChanged(true);
      } else {
        Log.e("c", "show: mListener null");
      }

      // Clears the window flags in mask 768 and leaves the others unchanged.
      controller.activity.getWindow().setFlags(0, 768);
      controller.controlsVisible = true;
    }
    }
}
