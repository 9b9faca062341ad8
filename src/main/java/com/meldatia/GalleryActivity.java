package com.meldatia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.meldatia.classes.Analytics;
import com.meldatia.log.MyLog;
import com.example.staggeredgridviewdemo.StaggeredAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.origamilabs.library.views.StaggeredGridView;
import com.sonymobile.camera.addon.capturingmode.CapturingModeSelector;

import java.util.ArrayList;

/**
 * Grid of the MeldaTia pictures in the media store, newest first. A long press opens a delete
 * menu. If the picture passed in the "url" extra gets deleted, back goes to MainActivity instead
 * of the previous screen.
 */
public class GalleryActivity extends Activity {

  private static final String TAG = "GalleryActivity";

  // dichiaro una costante, per definire il path dove saranno salvate le foto
  public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/XPERIA/MELDATIA/";
  /**
   * Static fields initialise in textual order, so CAMERA_IMAGE_BUCKET_NAME must stay declared
   * above this line or getBucketId gets null.
   */
  public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);

  private StaggeredGridView gridView;
  private StaggeredAdapter gridAdapter;
  private ArrayList<String> imgList;

  private boolean hasDeletedPreviousActivityPicture = false;
  private boolean hasOpenAFullScreenActivity = false;
  private ImageButton mModeButton;
  private CapturingModeSelector mCapturingModeSelector;


  //usati per il menu a contesto
  private String previousActivityPicture;

  private int positionOfPictureToDelete;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery);

    // Recupero la gridView
    gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);

    // set padding
    int margin = getResources().getDimensionPixelSize(R.dimen.margin);
    gridView.setItemMargin(margin); // set the GridView margin
    gridView.setPadding(margin, 0, margin, 0); // have the margin on the
                                               // gridView outside

    // recupero le immagini disponibili nel telefono
    imgList = getCameraImages(this);
    // creo l'adapter
    gridAdapter = new StaggeredAdapter(this, R.id.rowScaleImageView, imgList);
    // lo associo alla gridView
    gridView.setAdapter(gridAdapter);
    // e lo faccio generare
    gridAdapter.notifyDataSetChanged();

    // creo l'opportuno listener quando viene cliccato un elemento
    gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
      @Override
      public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
        openViewer(position);
        MyLog.v("Gallery", "click " + position + "," + id);
      }
    });

    // creo l'opportuno listener quando viene cliccato a lungo un elemento. Serve per il menu a contesto, per la cancellazione
    gridView.setOnItemLongClickListener(new StaggeredGridView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id) {
        MyLog.v("Gallery", "long " + position + "," + id);
        // The context menu is registered on the content view, not on grid items, so the
        // long-pressed position is kept here for deleteSelectedPicture.
        positionOfPictureToDelete = position;

        // Must be the same view passed to registerForContextMenu in onCreate, or no menu appears.
        openContextMenu(getWindow().getDecorView().findViewById(android.R.id.content));
        return true;
      }
    });

    mModeButton = (ImageButton)findViewById(R.id.mode_button2);
    // IS_XPERIA stays null when MainActivity never ran in this process (another app opened the
    // viewer); the add-on was not found then, so the mode button hides.
    if(Boolean.TRUE.equals(MyApplication.IS_XPERIA)) {
      mModeButton.setImageResource(R.drawable.mode_icon);
      mModeButton.setOnClickListener(new GalleryActivity.ModeSelectorButtonClickListener());
      mModeButton.setOnTouchListener(new GalleryActivity.ModeSelectorButtonTouchListener());

      try {
        // Probes for the add-on library before constructing the selector. If it is absent, the
        // activity finishes.
        Class.forName("com.sonymobile.camera.addon.capturingmode.CapturingModeSelector");
        ViewGroup modeSelectorContainer = (ViewGroup) findViewById(R.id.modeselector_container);
        mCapturingModeSelector = new CapturingModeSelector(this, modeSelectorContainer);

        mCapturingModeSelector.setOnModeSelectListener(new GalleryActivity.MyOnModeSelectListener());
        mCapturingModeSelector.setOnModeFinishListener(new GalleryActivity.MyOnModeFinishListener());
      } catch (ClassNotFoundException cnfe) {
        MyLog.e(TAG, "Camera add-on library not found. Handle the exception, eg. finish the activity.");
        cnfe.printStackTrace();
        finish();
      } catch (SecurityException se) {
        MyLog.e(TAG, "Camera add-on permission not granted. Handle the exception.");
        se.printStackTrace();
      }
    } else {
      mModeButton.setVisibility(View.GONE);
    }


    //memorizzo il path dell'immagine precedente per avere qualche supporto nel back e nel menu a contesto
    previousActivityPicture = getIntent().getStringExtra("url");

    //Menu a contesto per la cancellazione
    registerForContextMenu(getWindow().getDecorView().findViewById(android.R.id.content));

    Analytics.sendScreen(this, "/gallery");
  }

  @Override
  protected void onResume() {
    MyLog.d(TAG, "onResume");
    super.onResume();
    // Reloads only after coming back from the full screen viewer, where the shown list may have
    // changed.
    if(hasOpenAFullScreenActivity) {
      refreshGrid();
      hasOpenAFullScreenActivity = false;
    }
  }

  @Override
  protected void onDestroy() {
    MyLog.d(TAG, "onDestroy");
    super.onDestroy();
    System.gc();
  }


  // solo se il selettore della modalita' e' aperto lo chiudo invece che uscire
  @Override
  public void onBackPressed() {
    // An open selector is closed and the button and full grid opacity restored. Otherwise back
    // goes to MainActivity if the caller's picture was deleted, else it behaves normally.
    if (mCapturingModeSelector != null) {
      if(mCapturingModeSelector.isOpened()) {
        mCapturingModeSelector.close();
        setViewsVisibility(View.VISIBLE);
        ViewHelper.setAlpha(gridView, 1f);
      } else {
        if(hasDeletedPreviousActivityPicture) {
          goToMainActivity();
        } else {
          super.onBackPressed();
        }
      }
    } else {
      if(hasDeletedPreviousActivityPicture) {
        goToMainActivity();
      } else {
        super.onBackPressed();
      }
    }
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_delete, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_delete:
        deleteSelectedPicture();
        return true;
    }
    return super.onContextItemSelected(item);
  }



  private void openViewer(int pos) {
    String url = imgList.get(pos);
    //se e' la stessa della main esco semplicemente
    if(url.equals(previousActivityPicture)) {
      onBackPressed();
    } else { //apro la view full screen
      hasOpenAFullScreenActivity = true;
      Intent intent = new Intent(this, FullScreenPictureActivity.class);
      intent.putExtra("url", url);
      intent.putExtra("butGalleryGoesBack", true);
      startActivity(intent);
    }
  }

  private void goToMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    // Brings an existing MainActivity forward and finishes the activities above it, this one
    // included.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void deleteSelectedPicture() {
    MyLog.d(TAG, "deleteSelectedPicture");

    String url = imgList.get(positionOfPictureToDelete);
    //rimuovo l'immagine dal media store
    ContentResolver contentResolver = getContentResolver();
    // Matches the row by full file path. The grid changes only when at least one row was removed.
    int rowsDeleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.MediaColumns.DATA + "=?", new String[]{url});
    if (rowsDeleted > 0) {
      gridAdapter.remove(url);
      gridAdapter.notifyDataSetChanged();

      //se ho cancellato l'immagine presa dall'intent, al back si torna alla main activity
      if (!hasDeletedPreviousActivityPicture && url.equals(previousActivityPicture)) {
        hasDeletedPreviousActivityPicture = true;
      }


    }
  }

  private void refreshGrid() {
    ArrayList<String> imgListNew = getCameraImages(this);
    // Only a change in count triggers a reload; a list of equal length with different paths is
    // kept.
    if(imgListNew.size() != imgList.size()) {
      // The adapter holds imgList itself, so it is refilled in place and a delete still trims it.
      gridAdapter.clear();
      // ArrayAdapter.addAll exists from API 11; older versions add one item at a time.
      if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { // Versione di android con l'addAll. 11 == android.os.Build.VERSION_CODES.HONEYCOMB
        gridAdapter.addAll(imgListNew);
      } else {
        int l = imgListNew.size();
        for (int i = 0 ; i < l ; i++) {
          gridAdapter.add(imgListNew.get(i));
        }
      }
      gridAdapter.notifyDataSetChanged();
    }
  }

  // bucket id: hash del path in minuscolo
  private static String getBucketId(String path) {
    // Decimal string of the lowercase path's String.hashCode, which can be negative.
    return String.valueOf(path.toLowerCase().hashCode());
  }


  // recupera i path delle immagini MeldaTia, dalla piu' recente
  private ArrayList<String> getCameraImages(Context context) {
    final String SORTED = MediaStore.Images.Media.DATE_TAKEN + " DESC";
    final String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,  MediaStore.Images.ImageColumns.DATE_TAKEN};

    // LIKE pattern: the path must contain STORAGE_PATH_PREFIX and end in ".audio.jpeg", e.g.
    // ".../DCIM/XPERIA/MELDATIA/AS_1.audio.jpeg". The prefix is pasted into SQL, so a '%' or '_'
    // in it acts as a wildcard.
    String selection = MediaStore.Images.ImageColumns.DATA + " LIKE '%" + MyApplication.STORAGE_PATH_PREFIX + "%.audio.jpeg'";
    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, SORTED);

    ArrayList<String> result = new ArrayList<String>();

    // With no matching rows, moveToFirst is false and an empty list is returned.
    if (cursor.moveToFirst()) {
      final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
      do {
        final String data = cursor.getString(dataColumn);
        result.add(data);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return result;
  }

  private class MyOnModeSelectListener implements CapturingModeSelector.OnModeSelectListener {

    @Override
    public void onModeSelect(String modeName) {
      mCapturingModeSelector.close();
      setViewsVisibility(View.VISIBLE);
      ViewHelper.setAlpha(gridView, 1f);
    }
  }

  private class MyOnModeFinishListener implements CapturingModeSelector.OnModeFinishListener {

    @Override
    public void onModeFinish() {
      // Ending the mode closes the selector and leaves the gallery.
      mCapturingModeSelector.close();
      finish();
    }

  }

  private class ModeSelectorButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (mCapturingModeSelector != null) {
        mCapturingModeSelector.open(MyApplication.MODE_NAME);
        setViewsVisibility(View.INVISIBLE);
        // The grid is dimmed while the selector is open; closing it restores full opacity.
        ViewHelper.setAlpha(gridView, 0.5f);
        // The button is being hidden, so its pressed tint is dropped now.
        mModeButton.clearColorFilter();
      }
    }
  }

  private void setViewsVisibility(int newVisibility) {
    mModeButton.setVisibility(newVisibility);
  }

  private class ModeSelectorButtonTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // This listener returns true and consumes the event, so it is forwarded to the button itself
      // to keep its pressed state and click working. The tint then follows the pressed state.
      mModeButton.onTouchEvent(event);
      if (mModeButton.isPressed()) {
        mModeButton.setColorFilter(MyApplication.PRESSED_COLOR_FILTER);
      } else {
        mModeButton.clearColorFilter();
      }
      return true;
    }
  }

}
