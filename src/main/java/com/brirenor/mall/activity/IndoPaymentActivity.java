/*
 * Takes a bank-transfer payment for an order. The form is prefilled from the stored login account,
 * and the user picks a transfer date, a destination bank fetched from the server and a receipt
 * image from the gallery. On submit the fields are checked in order and the user confirms. Then a
 * chain runs: UploadReceipt uploads the image and keeps its URL, GetData posts the order fields
 * passed in by the caller, and when the order reply has status "1" a second GetData posts the
 * payment details with the new order id. The fields file, receiptUrl, bankText and totalPrice
 * carry state from one step to the next; a callback status of 1 finishes with RESULT_OK.
 */
package com.brirenor.mall.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.CallBackIndoBankModel;
import com.brirenor.mall.models.GetIndoBankModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.OrderAddModel;
import com.brirenor.mall.models.UploadPaymentSlipModel;
import com.brirenor.mall.net.NetConnection;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class IndoPaymentActivity extends AppCompatActivity implements View.OnClickListener {
	
	private EditText firstName, lastName, email, phone;
	/**
	 * Static so the static DatePickerFragment can write the picked date into it; it holds the view
	 * of whichever instance ran onCreate last.
	 */
	private static TextView date;
	private TextView fromBankName, fromBankAccountName, toBank, amount;
	private Button receipt;
	private Gson gson;
	
	/**
	 * Order form data from the caller under "web_content", with keys already in "data[...]" form;
	 * every entry is posted unchanged to the order endpoint after the receipt upload.
	 */
	private HashMap<String, String> submitOrderHMap;
	/**
	 * bankText holds the raw bank_details of the chosen destination bank, receiptUrl the URL
	 * returned by the upload, and tempPath the path of the last picked image; the callback post
	 * reads the first two.
	 */
	private String currencyId, totalPrice, bankText, tempPath, receiptUrl;
	/**
	 * Stays null until a picked image yields a non-empty path, and submit refuses to continue
	 * while it is null.
	 */
	private File file;
	
	private CoordinatorLayout coordinatorLayout;
	
	/**
	 * Separate request codes keep the gallery result and the permission result on their own paths.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int PERMISSION_READ_EXTERNAL_STORAGE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gson = new Gson();
		// The caller must supply this extra, because the next lookup dereferences the map.
		submitOrderHMap = (HashMap<String, String>) getIntent().getSerializableExtra("web_content");
		currencyId = getIntent().getStringExtra("currency_id");
		// The price key is wrapped to match the map's keys, so "final_order_price" is looked up as
		// "data[final_order_price]".
		totalPrice = submitOrderHMap.get(createString("final_order_price"));
		
		setContentView(R.layout.activity_indo_payment);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.bank_transfer);
		}
		
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_indo_payment_coordinator_layout);
		firstName = (EditText) findViewById(R.id.activity_indo_payment_first_name);
		lastName = (EditText) findViewById(R.id.activity_indo_payment_last_name);
		email = (EditText) findViewById(R.id.activity_indo_payment_email);
		phone = (EditText) findViewById(R.id.activity_indo_payment_phone);
		CardView dateCardView = (CardView) findViewById(R.id.activity_indo_payment_date_card_view);
		date = (TextView) findViewById(R.id.activity_indo_payment_date);
		fromBankName = (TextView) findViewById(R.id.activity_indo_payment_from_bank);
		fromBankAccountName = (TextView) findViewById(R.id.activity_indo_payment_from_bank_account_name);
		CardView toBankCardView = (CardView) findViewById(R.id.activity_indo_payment_to_bank_card_view);
		toBank = (TextView) findViewById(R.id.activity_indo_payment_to_bank);
		amount = (TextView) findViewById(R.id.activity_indo_payment_amount);
		receipt = (Button) findViewById(R.id.activity_indo_payment_receipt);
		TextView submit = (TextView) findViewById(R.id.activity_indo_payment_submit);
		
		dateCardView.setOnClickListener(this);
		toBankCardView.setOnClickListener(this);
		receipt.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		// An empty account string leaves the form blank, and the amount line is filled only when
		// the account has at least one customer.
		String loginPrefs = SharedPref.getInstance(this).getAccount();
		if (!loginPrefs.isEmpty()) {
			LoginModel loginModel = gson.fromJson(loginPrefs, LoginModel.class);
			if (loginModel.customer != null && !loginModel.customer.isEmpty()) {
				LoginModel.CustomerModel customerModel = loginModel.customer.get(0);
				
				firstName.setText(customerModel.firstname);
				lastName.setText(customerModel.lastname);
				email.setText(customerModel.email);
				phone.setText(customerModel.telephone);
				// For example, currency id "C1" and total "150000" display as "C1 150000"; submit
				// only checks that this text is not empty.
				amount.setText(currencyId + " " + totalPrice);
			}
		}
	}
	
	/**
	 * Wraps a key in the form the order map uses, e.g. "x" becomes "data[x]".
	 */
	String createString(String str) {
		return "data[" + str + "]";
	}
	
	/**
	 * The picked image comes back in onActivityResult under REQUEST_PICK_IMAGE.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.activity_indo_payment_date_card_view: {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");
				break;
			}
			case R.id.activity_indo_payment_to_bank_card_view: {
				// The bank list request posts no fields; its reply is handled in the getIndoBank
				// branch of GetData's listener.
				List<Pair<String, String>> postList = new ArrayList<>();
				GetData getData = new GetData(postList);
				getData.execute("https://api.example/store_api/getIndoBank.php");
				break;
			}
			case R.id.activity_indo_payment_receipt: {
				// Without read permission the request goes out and onRequestPermissionsResult
				// opens the chooser once access is granted.
				if (ActivityCompat.checkSelfPermission(IndoPaymentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(IndoPaymentActivity.this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							PERMISSION_READ_EXTERNAL_STORAGE);
				} else {
					showFileChooser();
				}
				break;
			}
			case R.id.activity_indo_payment_submit: {
				// The checks nest, so the fields before the first empty one get their errors
				// cleared, the first empty one gets an error, and the later ones keep whatever
				// error they already showed.
				if (firstName.getText().toString().isEmpty()) {
					firstName.setError(getString(R.string.this_field_is_required));
				} else {
					firstName.setError(null);
					
					if (lastName.getText().toString().isEmpty()) {
						lastName.setError(getString(R.string.this_field_is_required));
					} else {
						lastName.setError(null);
						
						if (email.getText().toString().isEmpty()) {
							email.setError(getString(R.string.this_field_is_required));
						} else {
							email.setError(null);
							
							if (phone.getText().toString().isEmpty()) {
								phone.setError(getString(R.string.this_field_is_required));
							} else {
								phone.setError(null);
								
								if (date.getText().toString().isEmpty()) {
									date.setError(getString(R.string.this_field_is_required));
								} else {
									date.setError(null);
									
									if (fromBankName.getText().toString().isEmpty()) {
										fromBankName.setError(getString(R.string.this_field_is_required));
									} else {
										fromBankName.setError(null);
										
										if (fromBankAccountName.getText().toString().isEmpty()) {
											fromBankAccountName.setError(getString(R.string.this_field_is_required));
										} else {
											fromBankAccountName.setError(null);
											
											if (toBank.getText().toString().isEmpty()) {
												toBank.setError(getString(R.string.this_field_is_required));
											} else {
												toBank.setError(null);
												
												if (amount.getText().toString().isEmpty()) {
													amount.setError(getString(R.string.this_field_is_required));
												} else {
													amount.setError(null);
													
													if (file == null) {
														receipt.setError(getString(R.string.this_field_is_required));
													} else {
														receipt.setError(null);
														
														// Nothing is sent until the user confirms; "yes"
														// starts the upload, and a successful upload starts
														// the order post.
														new AlertDialog.Builder(this).setMessage(R.string.confirm_payment)
																.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialogInterface, int i) {
																		// The task reads the field file when it runs, so it
																		// uploads the image picked most recently.
																		UploadReceipt uploadReceipt = new UploadReceipt();
																		uploadReceipt.execute("https://api.example/store_api/uploadPaymentSlip.php");
																	}
																})
																.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialogInterface, int i) {
																		dialogInterface.dismiss();
																	}
																})
																.show();
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent d) {
		super.onActivityResult(requestCode, resultCode, d);
		// Cancelled picks and results with no URI are ignored, which leaves the earlier file and
		// preview as they were.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK &&
				d != null && d.getData() != null) {
			// getPath returns "" when the row or column is not found, and null when the row stores
			// no file path. In those cases file keeps its previous value, which may be null.
			tempPath = getPath(d.getData());
			if (tempPath != null && !tempPath.isEmpty()) {
				file = new File(tempPath);
			}
			
			try {
				// The preview is sized to the button as it is currently laid out.
				int targetW = receipt.getWidth();
				int targetH = receipt.getHeight();
				
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// A bounds-only decode reads the image dimensions without loading the pixels.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(tempPath, bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;
				
				// Taking the smaller ratio keeps the decoded image at least as large as the button
				// in both directions; a 4000x3000 photo for a 400x200 button gives min(10, 15) =
				// 10, which the decoder rounds down to a sample size of 8.
				int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
				
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;
				bmOptions.inPurgeable = true;
				
				Bitmap bitmap = BitmapFactory.decodeFile(tempPath, bmOptions);
				// The scaled image becomes the button background, so the user sees which receipt
				// will be sent.
				receipt.setBackground(new BitmapDrawable(getResources(), bitmap));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_READ_EXTERNAL_STORAGE: {
				// An empty result array, as from an interrupted request, counts as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showFileChooser();
				} else {
					// The explanation dialog appears only when the system says a rationale should
					// be shown; otherwise the denial ends here with no message.
					if (ActivityCompat.shouldShowRequestPermissionRationale(IndoPaymentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.allow_access_gallery)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Checks again before asking, in case access was granted
										// while the dialog was open.
										if (ActivityCompat.checkSelfPermission(IndoPaymentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
												!= PackageManager.PERMISSION_GRANTED) {
											ActivityCompat.requestPermissions(IndoPaymentActivity.this,
													new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
													PERMISSION_READ_EXTERNAL_STORAGE);
										} else {
											showFileChooser();
										}
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int i) {
										Snackbar.make(coordinatorLayout, R.string.permission_denied, Snackbar.LENGTH_LONG).show();
									}
								})
								.create()
								.show();
					}
				}
			}
				break;
			default:
				// Other request codes go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Reads the DATA column of the first row for the URI; it returns "" when the query gives no
	 * cursor or no rows, otherwise the stored value.
	 */
	public String getPath(Uri uri) {
		String filePath = "";
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
		}
		// The cursor is closed whether or not a row was read.
		if (cursor != null) {
			cursor.close();
		}
		return filePath;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
			// The up arrow closes the screen without setting a result.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The picked date is written into the static date field, so it shows on the current activity's
	 * form.
	 */
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on today's date.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		
		/**
		 * Calendar months start at zero, so 1 is added; numbers are not zero-padded, so month 3
		 * day 5 is written "-3-5".
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			date.setText(year + "-" + String.valueOf(month + 1) + "-" + day);
		}
	}
	
	/**
	 * Uploads the receipt file and, when the server accepts it, posts the order.
	 */
	private class UploadReceipt extends AsyncTask<String, Object, String> {
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner cannot be cancelled, so the screen stays blocked until the reply
			// arrives.
			progressDialog = new ProgressDialog(IndoPaymentActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The image goes up as the multipart field "payment_slip".
			Response response = Core.getInstance().getNetConnection().uploadFile(params[0], "payment_slip", file);
			try {
				// Returns null on any failure, so onPostExecute reports the upload failed.
				return response.body().string();
			} catch (Exception ignored) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			progressDialog.dismiss();
			if (s != null) {
				UploadPaymentSlipModel uploadPaymentSlipModel = gson.fromJson(s, UploadPaymentSlipModel.class);
				if (uploadPaymentSlipModel != null) {
					// Status 1 means the upload was accepted; the returned URL is kept for the
					// payment callback.
					if (uploadPaymentSlipModel.status == 1) {
						receiptUrl = uploadPaymentSlipModel.payment_slip_url;
						
						// Both lists come from views of the same unmodified map, which iterate in
						// the same order, so index i pairs each key with its value.
						List<String> keys = new ArrayList<>(submitOrderHMap.keySet());
						List<String> values = new ArrayList<>(submitOrderHMap.values());
						List<Pair<String, String>> postList = new ArrayList<>();
						// Customer and currency ids from the data holder go ahead of the order
						// fields.
						postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
						postList.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
						for (int i = 0; i < keys.size(); i++) {
							postList.add(Pair.create(keys.get(i), values.get(i)));
						}
						GetData getData = new GetData(postList);
						getData.execute("https://api.example/store_api/orderAdd3.php");
					} else {
						Snackbar.make(coordinatorLayout, R.string.upload_failed, Snackbar.LENGTH_LONG).show();
					}
				} else {
					Snackbar.make(coordinatorLayout, R.string.permission_denied, Snackbar.LENGTH_LONG).show();
				}
			} else {
				Snackbar.make(coordinatorLayout, R.string.upload_failed, Snackbar.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Posts a form to a URL and hands the HTTP code and body to the network connection together
	 * with a listener; the listener routes each reply by the URL the task was run with.
	 */
	private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
		private String url;
		private List<Pair<String, String>> postList;
		private ProgressDialog progressDialog;
		
		GetData(List<Pair<String, String>> postList) {
			this.postList = postList;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(IndoPaymentActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Pair<Integer, String> doInBackground(String... params) {
			// The URL is saved for the listener, whose switch compares it to string literals, so
			// the URL passed to execute and the case labels must match exactly.
			url = params[0];
			okhttp3.Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList);
			try {
				return Pair.create(response.code(), response.body().string());
			} catch (Exception e) {
				// Any failure to read the reply becomes HTTP_UNKNOWN with an empty body.
				return Pair.create(NetConnection.HTTP_UNKNOWN, "");
			}
		}
		
		@Override
		protected void onPostExecute(Pair<Integer, String> responseData) {
			super.onPostExecute(responseData);
			progressDialog.dismiss();
			// A new listener is set on the shared connection for each reply, so its url refers to
			// this task.
			Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
				@Override
				public void onConnected(String response) {
					switch (url) {
						case "https://api.example/store_api/getIndoBank.php":
							GetIndoBankModel getIndoBankModel = gson.fromJson(response, GetIndoBankModel.class);
							final List<GetIndoBankModel.BankModel> bank = getIndoBankModel.bank;

							try {
								// Each bank_details value is split on commas into name, number and
								// account name, and the part after the colon has its first
								// character dropped; for example, "Bank A, No: 123, Name: Shop"
								// gives "Bank A", "123" and "Shop". The first entry that does not
								// fit this form ends the loop, and it and the entries after it
								// keep their earlier fields.
								for (int i = 0; i < bank.size(); i++) {
									GetIndoBankModel.BankModel bankModel = bank.get(i);
									String[] bankDetails = bankModel.bank_details.split(",");
									bankModel.bank_name = bankDetails[0];
									bankModel.bank_number = bankDetails[1].split(":")[1].substring(1);
									bankModel.bank_account_name = bankDetails[2].split(":")[1].substring(1);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(IndoPaymentActivity.this);
							builder.setTitle(getString(R.string.select_one));
							// Each bank appears as one choice of three lines: name, number and
							// account name.
							final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(IndoPaymentActivity.this,
									android.R.layout.select_dialog_singlechoice);
							for (int i = 0; i < bank.size(); i++) {
								GetIndoBankModel.BankModel bankModel = bank.get(i);
								arrayAdapter.add(bankModel.bank_name + "\n" + bankModel.bank_number + "\n" + bankModel.bank_account_name);
							}
							builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							
							// Choosing a bank fills the to-bank text and keeps the raw
							// bank_details, which the callback later posts as bank_account.
							builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									GetIndoBankModel.BankModel bankModel = bank.get(which);
									toBank.setText(bankModel.bank_name + "\n" + bankModel.bank_number + "\n" + bankModel.bank_account_name);
									bankText = bankModel.bank_details;
								}
							});
							builder.show();
							break;
						// Only status "1" goes on to the callback post; "insufficient_mscoin" has
						// its own message, and any other status shows a generic checkout error.
						case "https://api.example/store_api/orderAdd3.php":
							OrderAddModel orderAddModel = gson.fromJson(response, OrderAddModel.class);
							if (orderAddModel.status.equals("1")) {
								//make the callback
								List<Pair<String, String>> postList = new ArrayList<>();

								// The callback takes the payer details as they are in the form
								// when the order reply arrives.
								postList.add(Pair.create("first_name", firstName.getText().toString()));
								postList.add(Pair.create("last_name", lastName.getText().toString()));
								postList.add(Pair.create("email", email.getText().toString()));
								postList.add(Pair.create("phone", phone.getText().toString()));
								postList.add(Pair.create("customer_bank_name", fromBankName.getText().toString()));
								postList.add(Pair.create("customer_bank_account_name", fromBankAccountName.getText().toString()));
								postList.add(Pair.create("bank_account", bankText));
								// The amount posted is the price from the order data, not the
								// displayed text with its currency prefix.
								postList.add(Pair.create("amount", totalPrice));
								postList.add(Pair.create("date_transfer", date.getText().toString()));
								postList.add(Pair.create("payment_slip", receiptUrl));
								// The order id from this reply links the payment to the order just
								// created.
								postList.add(Pair.create("order_id", orderAddModel.order_id));
								postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
								postList.add(Pair.create("status", "1"));
								
								GetData getData = new GetData(postList);
								getData.execute("https://api.example/store_api/callbackIndobank.php");
							} else if (orderAddModel.status.equals("insufficient_mscoin")) {
								Snackbar.make(coordinatorLayout, R.string.insufficient_mscoin, Snackbar.LENGTH_LONG).show();
							} else {
								Snackbar.make(coordinatorLayout, R.string.checkout_error, Snackbar.LENGTH_LONG).show();
							}
							break;
						// This is the last step of the chain: status 1 returns RESULT_OK and
						// closes the screen, and any other status shows the server's msg.
						case "https://api.example/store_api/callbackIndobank.php":
							CallBackIndoBankModel callBackIndoBankModel = gson.fromJson(response, CallBackIndoBankModel.class);
							if (callBackIndoBankModel.status == 1) {
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								Snackbar.make(coordinatorLayout, callBackIndoBankModel.msg, Snackbar.LENGTH_LONG).show();
							}
							break;
					}
				}
				
				@Override
				public void onError(String error) {
					// Connection errors show the error text the connection supplies.
					Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
				}
			}, responseData);
		}
	}
}
