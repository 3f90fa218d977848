/*
 * Shows a paged list of recommended stores near the user's current location, loaded through a
 * signed POST, with an optional keyword search bar. getStore is the one fetch path: the first load
 * in initViews, pull-up, the retry button, a submitted search and closing the search bar all call
 * it after setting mPageNo and mSearchKey. A request with mPageNo 0 is a fresh load that replaces
 * the list and uses the full-screen overlay for progress, error or empty states, while higher
 * pages append to the list. The response callbacks update mHasMore, mPageNo, mIsLoad and mIsError,
 * and these decide whether pull-up is enabled and which overlay stays visible. StoreAdapter draws
 * mStoreList directly, and tapping a row opens ObtainCardActivity with that Store.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Store;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Recommend Activity. */
public class RecommendListActivity extends BaseActivity {
  private StoreAdapter mAdapter;
  /**
   * Backing list shared by the adapter and the item-click handler; a page 0 response clears it,
   * and later pages append to it.
   */
  private ArrayList<Store> mStoreList = new ArrayList<Store>();

  /**
   * Format string for the rate column, filled with each store's integer rate in getView.
   */
  private String mRateText;

  private EditText mSearchText;
  private PullToRefreshListView mListView;

  /**
   * mBlockLayout is the overlay that holds the progress, error and empty views; it covers the list
   * during first-page loads and errors.
   */
  private View mBlockLayout, mProgressView;
  private View mErrorView, mEmptyView;

  private View mSearchLayout;

  /**
   * Set by a failed request so that onFinish leaves the error overlay in place; the next
   * successful response clears it.
   */
  private boolean mIsError;
  /**
   * True while the search bar is open; only then does getStore send the keyword.
   */
  private boolean mIsSearch;
  /**
   * False means the next onFinish belongs to a first-page load and must hide the overlay; true
   * means it belongs to a pull-up load whose refresh indicator must be completed.
   */
  private boolean mIsLoad;

  private boolean mHasMore;
  /**
   * Set by any submit, even one with an empty keyword, so that closing the search bar reloads the
   * unfiltered list only after a search was attempted.
   */
  private boolean mHasSearched;

  private String mSearchKey;
  /**
   * Next page to request; 0 means a fresh load whose response replaces the list.
   */
  private int mPageNo;

  private InputMethodManager mInputMethodManager;
  private View mSearchBlockView;
  private Button mClearButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recommend_list);

    mRateText = getString(R.string.rate_percent);
    mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    initViews();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back on key down closes an open search bar instead of leaving the screen; the event is
    // consumed in both cases.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (mSearchLayout.getVisibility() == View.VISIBLE) {
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        mSearchLayout.setVisibility(View.GONE);
        mIsSearch = false;
        if (mHasSearched) {
          mHasSearched = false;
          mSearchText.setText("");
          mSearchKey = "";
          mPageNo = 0;
          // mIsSearch is already false here, so this page 0 reload is sent without a keyword.
          getStore();
        }
        mSearchBlockView.setVisibility(View.GONE);
      } else {
        finish();
      }
      return true;
    } else {
      return super.dispatchKeyEvent(event);
    }
  }

  private void initViews() {
    findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.btn_affiliate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(application, WebActivity.class);
        intent.putExtra("url", "http://www.affiliate-portal.example/apply.html");
        startActivity(intent);
      }
    });

    mSearchLayout = findViewById(R.id.search_bar);
    mSearchBlockView = findViewById(R.id.search_block);
    mProgressView = findViewById(R.id.process);
    mErrorView = findViewById(R.id.error);
    mEmptyView = findViewById(R.id.empty);
    mErrorView.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getStore();
      }
    });
    mBlockLayout = findViewById(R.id.block);

    mSearchText = (EditText) findViewById(R.id.edt_search);
    mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // A hardware Enter arrives as IME_NULL with a non-null event for both key down and key up,
        // so the ACTION_DOWN check runs the search once; IME_ACTION_SEARCH may arrive with a null
        // event.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
          if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String keyword = mSearchText.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
              showToast(R.string.store_search_hint);
              mSearchText.requestFocus();
            } else {
              mSearchKey = keyword;
              // Resetting to page 0 makes the search results replace the current list instead of
              // being appended to it.
              mPageNo = 0;
              getStore();
              if (mSearchBlockView.getVisibility() == View.VISIBLE) {
                mSearchBlockView.setVisibility(View.GONE);
              }
            }
            if (!mHasSearched) {
              mHasSearched = true;
            }
            handled = true;
          }
        }
        return handled;
      }
    });
    mSearchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        // The clear button is shown only while there is text, and emptying the field brings the
        // search block view back.
        if (text.length() > 0) {
          if (mClearButton.getVisibility() == View.GONE) {
            mClearButton.setVisibility(View.VISIBLE);
          }
        } else {
          if (mClearButton.getVisibility() == View.VISIBLE) {
            mClearButton.setVisibility(View.GONE);
          }
          if (mSearchBlockView.getVisibility() == View.GONE) {
            mSearchBlockView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    mClearButton = (Button) findViewById(R.id.btn_clear);
    mClearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing does not reload the list; setText("") also fires afterTextChanged, which
        // applies the same visibility rules.
        v.setVisibility(View.GONE);
        mSearchText.setText("");
        mSearchKey = "";
        if (mSearchBlockView.getVisibility() == View.GONE) {
          mSearchBlockView.setVisibility(View.VISIBLE);
        }
      }
    });

    findViewById(R.id.txt_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Same submit rules as the keyboard search action above.
        String keyword = mSearchText.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
          showToast(R.string.store_search_hint);
          mSearchText.requestFocus();
        } else {
          mSearchKey = keyword;
          mPageNo = 0;
          getStore();
          if (mSearchBlockView.getVisibility() == View.VISIBLE) {
            mSearchBlockView.setVisibility(View.GONE);
          }
        }
        if (!mHasSearched) {
          mHasSearched = true;
        }
      }
    });

    // Replaces the listener set on this view at the start of initViews, so a tap follows the same
    // rules as the Back key in dispatchKeyEvent.
    findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
          mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
          mSearchLayout.setVisibility(View.GONE);
          mIsSearch = false;
          if (mHasSearched) {
            mHasSearched = false;
            mSearchText.setText("");
            mSearchKey = "";
            mPageNo = 0;
            getStore();
          }
          mSearchBlockView.setVisibility(View.GONE);
        } else {
          finish();
        }
      }
    });

    findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSearchLayout.setVisibility(View.VISIBLE);
        mSearchBlockView.setVisibility(View.VISIBLE);
        mSearchText.requestFocus();
        mInputMethodManager.showSoftInput(mSearchText, 0);
        // Opening the bar only sets mIsSearch; no request is made until a keyword is submitted.
        mIsSearch = true;
      }
    });

    mAdapter = new StoreAdapter();
    mListView = (PullToRefreshListView) findViewById(R.id.ptr_data);
    mListView.setAdapter(mAdapter);
    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

      // Pull-down does nothing; only pull-up loads the next page, and onFinish enables it only
      // while mHasMore is true.
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        getStore();
      }
    });
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list counts its header row, so click position 1 maps to index 0 of
        // mStoreList.
        Store store = mStoreList.get(position - 1);
        Intent intent = new Intent(application, ObtainCardActivity.class);
        intent.putExtra("store", store);
        startActivity(intent);
      }
    });
    // First load: mPageNo is 0 and mIsSearch is false, so page 0 is requested without a keyword.
    getStore();
  }

  /**
   * Builds the request from the current state (mPageNo, mIsSearch, mSearchKey) plus the location
   * and city held by the application; callers must set mPageNo before calling.
   */
  private void getStore() {
    RequestParams params = new RequestParams();
    params.put("method", "member.recommend.sp.get");
    params.put("pageNO", String.valueOf(mPageNo));

    LatLonPoint llp = application.getCurrentLatLon();
    // The pattern gives six decimals, for example a latitude of 31.2304 is sent as "31.230400".
    DecimalFormat format = new DecimalFormat("#.000000");
    params.put("lat", format.format(llp.getLatitude()));
    params.put("lng", format.format(llp.getLongitude()));
    params.put("city", application.getCity());
    if (mIsSearch) {
      params.put("keyword", mSearchKey);
    }
    // Timestamp in whole seconds.
    params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
      @Override
      public void onStart() {
        // Only a first-page load hides the list behind the progress overlay; a pull-up load leaves
        // the list visible.
        if (mPageNo == 0) {
          mListView.setVisibility(View.GONE);
          if (mBlockLayout.getVisibility() == View.GONE) {
            mBlockLayout.setVisibility(View.VISIBLE);
          }
          mProgressView.setVisibility(View.VISIBLE);
          if (mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
          }
          if (mErrorView.getVisibility() == View.VISIBLE) {
            mErrorView.setVisibility(View.GONE);
          }
        }
      }

      @Override
      public void onFinish() {
        // Example: the first load has mIsLoad false, so it sets mIsLoad and hides the overlay; a
        // later pull-up sees true and only ends the refresh indicator.
        if (mIsLoad) {
          mListView.onRefreshComplete();
        } else {
          mIsLoad = true;
          if (!mIsError) {
            mBlockLayout.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
          }
        }
        if (mHasMore) {
          mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
          mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
      }

      @Override
      public void onSuccess(JSONObject data) {
        // For page 0 this resets mIsLoad, so the onFinish that follows hides the overlay instead
        // of completing a pull indicator.
        if (mPageNo == 0) {
          mIsLoad = false;
          mStoreList.clear();
        }
        if (mIsError) {
          mIsError = false;
        }
        try {
          mHasMore = data.getBoolean("hasMore");
          // Example: page 0 returns hasMore true, so mPageNo becomes 1 and the next pull-up asks
          // for page 1; with hasMore false, mPageNo stays the same and pull-up is disabled.
          if (mHasMore) {
            mPageNo++;
          }
          JSONArray array = data.getJSONArray("list");
          int length = array.length();
          for (int i = 0; i < length; i++) {
            JSONObject json = array.getJSONObject(i);
            Store store = new Store();
            store.setId(json.getString("mainSpId"));
            store.setName(json.getString("sp_nm"));
            store.setTelephone(json.getString("sp_tel"));
            store.setAddress(json.getString("sp_addr"));
            store.setRate(json.getInt("rate"));
            store.setDistance(json.getInt("dis"));
            mStoreList.add(store);
          }
          // The empty view appears only when the whole list is empty, and the list then stays
          // hidden.
          if (mStoreList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
          } else if (mListView.getVisibility() == View.GONE) {
            mListView.setVisibility(View.VISIBLE);
          }
          mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
          // Stores parsed before the bad field stay in the list and are shown.
          mAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onFailure(Throwable e, String errorResponse) {
        mIsError = true;
        // mPageNo is not changed on failure, so a retry or another pull-up asks for the same page
        // again.
        if (mPageNo == 0) {
          mErrorView.setVisibility(View.VISIBLE);
          mBlockLayout.setVisibility(View.VISIBLE);
          mProgressView.setVisibility(View.GONE);
        } else {
          showToast(R.string.network_error);
        }
      }

      @Override
      public void onFailure(Throwable e, JSONObject errorResponse) {
        // This failure path leaves mIsError false, so on a first load onFinish still hides the
        // overlay.
        showToast(R.string.service_unavailable);
      }
    });
  }

  /**
   * Reads mStoreList directly, so the rows match whatever the list holds when notifyDataSetChanged
   * is called.
   */
  class StoreAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    class ViewHolder {
      TextView storeView;
      TextView addressView;
      TextView rateView;
      TextView distanceView;
    }

    public StoreAdapter() {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mStoreList.size();
    }

    @Override
    public Object getItem(int position) {
      return mStoreList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // The holder is kept in the row's tag, so the child lookups run only when a row is first
      // inflated and are reused when the row is recycled.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.list_recommend_item, null);
        holder = new ViewHolder();
        holder.storeView = (TextView) convertView.findViewById(R.id.txt_store);
        holder.addressView = (TextView) convertView.findViewById(R.id.txt_address);
        holder.rateView = (TextView) convertView.findViewById(R.id.txt_rate);
        holder.distanceView = (TextView) convertView.findViewById(R.id.txt_distance);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Store store = mStoreList.get(position);
      holder.storeView.setText(store.getName());
      holder.addressView.setText(store.getAddress());
      holder.rateView.setText(String.format(mRateText, store.getRate()));
      holder.distanceView.setText(DataUtils.convertMetre(store.getDistance()));

      return convertView;
    }
  }
}
