/*
 * Downloads a file from a URL to a local path in the background, with a cancellable progress
 * dialog showing kilobytes received, then opens the result as a PDF through a FileProvider URI.
 * Callers pass the target path first and the URL second to execute(). onPreExecute builds the
 * dialog, doInBackground sizes it, and onProgressUpdate advances it. The filename field is shared
 * by the background work, the cancel handlers and onPostExecute. Whether the file exists on disk,
 * not the returned value, decides between opening it and showing an error toast.
 */
package com.calmefen.investment.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class FileDownloadTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		private String filename;

		/**
		 * fires only if the download has been canceled, deletes the pdf temp
		 * file
		 */
		private void cancelDownloadAndDeleteFile() {
			// Interrupts the running download, and a cancelled task skips onPostExecute, so the
			// partial file is removed here instead.
			cancel(true);
			// filename is still null if the user cancels before doInBackground has stored it.
			if (filename != null) new File(filename).delete();
		}

		protected String doInBackground(String... aurl) {

			String urlString = aurl[1];
			filename = aurl[0];

			InputStream inContent = null;
			FileOutputStream pdfOutputStream = null;
			// -1 marks an unknown length and turns off progress publishing.
			int fileLength = -1;
			HttpURLConnection con = null;
			try {

				int response = 0;
				int tryCount = 0;

				// 10 times redirect if required
				while (tryCount < 10) {
					URL url = new URL(urlString);
					con = EBUtils.getNewHttpsURLConnectionForURL(url, false, false);
					response = con.getResponseCode();

					// continue if 301 or 302 -> moved
					if ((response != 302) && (response != 301)) {
						break;
					}
					urlString = con.getHeaderField("Location");
					con.disconnect();

					Log.d("HTTPS", "Location: " + urlString);

					urlString = new URL(url, urlString).toExternalForm();

					tryCount++;
				}

				if (response == HttpURLConnection.HTTP_OK) {

					try {
						// A missing header gives parseInt(null), which throws
						// NumberFormatException, as does a length above Integer.MAX_VALUE; both
						// leave fileLength at -1.
						fileLength = Integer.parseInt(con.getHeaderField("Content-Length"));
					} catch (NumberFormatException e){/* ignore can happen */}
				}

				if (fileLength != -1) {
					// Progress runs in kilobytes: a 250000-byte file gives a maximum of 244,
					// matching the total / 1024 published after each chunk.
					progressDialog.setMax(fileLength / 1024);
				} else {
					progressDialog.setMax(1);
				}

				// file output
				pdfOutputStream = new FileOutputStream(aurl[0]);

				// file input
				inContent = con.getInputStream();
				final byte[] buffer = new byte[1024];
				long total = 0;
				for (int bufferedSize = inContent.read(buffer); bufferedSize >= 0; bufferedSize = inContent
						.read(buffer)) {

					total += bufferedSize;
					if (fileLength != -1){
						publishProgress(Long.toString(total / 1024));
					}
					pdfOutputStream.write(buffer, 0, bufferedSize);
				}

			} catch (Exception e) {
				// a file begun here is incomplete, so it is not kept to be opened
				if (pdfOutputStream != null) new File(aurl[0]).delete();
				// doInBackground runs off the UI thread, so the toast is posted to the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(Investment.getAppContext(), R.string.network_error,
								Toast.LENGTH_LONG).show();
					}
				});
				return null;
			} finally {
				try {
					if (inContent != null) {
						inContent.close();
					}

					if (pdfOutputStream != null) {
						pdfOutputStream.flush();
						pdfOutputStream.close();
					}

					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					/* ignore can happen */
				}
			}

			return null;

		}

		protected void onPostExecute(String result) {

			progressDialog.dismiss();

			File pdfFile = new File(filename);

			if (pdfFile.exists()) {
				Uri pdfURI;

				// The authority must match the FileProvider declared for the build that
				// isBuildVersionAT reports, or getUriForFile throws IllegalArgumentException.
				if (EBUtils.isBuildVersionAT()) {
					pdfURI = FileProvider.getUriForFile(Investment.getActivity(), "com.calmefen.investment.io.InvestmentFileProvider", pdfFile);
				} else {
					pdfURI = FileProvider.getUriForFile(Investment.getActivity(), "com.sits.csas.ic.io.InvestmentFileProvider", pdfFile);
				}
				EBUtils.openPDF(Investment.getActivity(), pdfURI);
			} else {

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Investment.getAppContext(), EBUtils.getStringFromResource(R.string.error_downloading_pdf_file),
								Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Created before doInBackground starts, so the field is already set when the
			// background code sizes it.
			progressDialog = new ProgressDialog(Investment.getActivity());
			progressDialog.setIndeterminate(false);

			progressDialog.setTitle(EBUtils.getStringFromResource(R.string.pdf_show_local_progress_title));
			progressDialog.setMessage(EBUtils.getStringFromResource(R.string.pdf_show_local_progress_content));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// A back press, through the cancel listener, and the negative button both lead to the
			// same cancel-and-delete path.
			progressDialog.setCancelable(true);

			DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancelDownloadAndDeleteFile();
				}
			};

			String cancelButtonText = EBUtils.getStringFromResource(R.string.btn_cancel);

			DialogInterface.OnClickListener ocli = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownloadAndDeleteFile();
				}
			};

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText, ocli);

			progressDialog.setOnCancelListener(ocl);

			progressDialog.show();

		}

		@Override
		protected void onProgressUpdate(String... values) {
			// The string published in doInBackground is parsed back into a kilobyte count.
			progressDialog.setProgress(Integer.parseInt(values[0]));
		}
	}
