package com.rallerix.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.rallerix.AppPreferences;
import com.rallerix.AppUtils;
import timber.log.Timber;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Wysyła na serwer txt, gdy aplikacja się wywali z błędem. Rejestrowanie błędów
 * odbywa się w pliku File.
 */
public class CrashReporter {

	/**
	 * Maksymalna liczba błędów, jaka może być zapisana do pliku
	 */
	private static int maxReports = 5;

	/**
	 * Domyślny handler nieobsłużonych wyjątków
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Generuj header dla błędów
	 */
	private static void writeHeader(PrintStream writer) {
		// A blank line and a separator start each report, so reports appended to one file stay
		// apart.
		writer.println();
		writer.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		writer.println(Calendar.getInstance().getTime().toString());
		writer.println("pl.rallerix.wicar release wicar 3.60 360");
		writer.println("SDK: " + Build.VERSION.RELEASE + ' ' + Build.VERSION.SDK_INT);
		writer.println("DEVICE: " + Build.BRAND + ' ' + Build.MODEL + ' ' + Build.DEVICE);
		writer.println();
	}

	/**
	 * Zainstaluj handler niewychwyconych błędów
	 *
	 * @param reportFile plik, w którym są przechowywane błędy
	 */
	private static synchronized void installHandler(final File reportFile) {
		// zainstaluj handler i zapamiętaj domyślny
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Chains to the handler found at install time, so the platform's normal crash handling
		// still runs after the report is written.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			if (maxReports > 0) {
				// przy pierwszym błędzie procesu usuń zbyt duży plik
				if (maxReports == 5) {
					// On the first report of this process (a crash normally ends it), a file over
					// 102400 bytes (100 KiB) is deleted first, so appending starts over.
					if (reportFile.length() > 102400) reportFile.delete();
				}
				// zapisz błąd do pliku
				try {
					writeReport(reportFile, thread, throwable);
					// Counts down from 5 per process; at 0 no more reports are written.
					// writeReport swallows failures to open the file, so those still use up a
					// slot.
					maxReports--;  // spisano raport
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// przekaż obsługę błędów domyślnemu handlerowi Androida
			if (defaultHandler == null)
				throwable.printStackTrace();
			else
				defaultHandler.uncaughtException(thread, throwable);
		});
	}

	/**
	 * Zainstaluj handler wykorzystując domyślną nazwę pliku
	 *
	 * @param context kontekst, potrzebny do odczytania listy błędów
	 */
	public static synchronized void install(Context context) {
		// The report file lives in the app's private files directory and survives the crash, so a
		// report from an earlier run is sent here.
		File reportFile = new File(context.getFilesDir(), "blad.txt");
		// The upload is asynchronous, so the handler below is installed before it finishes.
		sendPendingReport(context, reportFile);
		installHandler(reportFile);
	}

	/**
	 * Wyślij raport na temat błędów do serwera, jeśli jakieś są
	 */
	private static synchronized void sendPendingReport(Context context, File reportFile) {
		if (reportFile.exists()) {
			Timber.i("jest błąd do wysłania");
			String apiUrl = AppUtils.getApiBaseUrl(new AppPreferences(context).getCredentials());
			// AsyncTask.execute has to be called on the main thread, so install() is expected to
			// run there.
			new ReportUploadTask(apiUrl).execute(reportFile);
		}
	}

	/**
	 * Wysyłanie raportu z błędem do serwera
	 */
	private static class ReportUploadTask extends AsyncTask<File, Void, File> {

		/**
		 * Hyphens instead of colons keep the time stamp usable inside a file name.
		 */
		private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm" +
				"-ss-SSS-Z", AppUtils.polishLocale);
		private final String serverUrl;
		/**
		 * Starts true; any exception or a non-200 response clears it, and onPostExecute deletes
		 * the file only while it is still true.
		 */
		boolean uploadSucceeded = true;

		public ReportUploadTask(String apiUrl) {
			this.serverUrl = apiUrl;
		}

		/**
		 * Create file name for report
		 */
		private static String fileName() {
			Calendar c = GregorianCalendar.getInstance();
			return "bladTaxitywicar_release_360_" + DATE_FORMAT.format(c.getTime()) + ".txt";
		}

		private String uploadUrl() {
			return serverUrl + "android/wyslijBlad";
		}

		@Override
		protected File doInBackground(File... files) {
			File reportFile = files[0];
			try {
				// utwórz połączenie HTTP
				URL url = new URL(uploadUrl());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				// This boundary has to match the "*****" written between the body parts below.
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				HttpUtils.addAuthHeader(connection);
				DataOutputStream dataBuffer = new DataOutputStream(connection.getOutputStream());

				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary = "*****";

				dataBuffer.writeBytes(twoHyphens + boundary + lineEnd);
				dataBuffer.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename" +
						"=\"" + fileName() + "\"" + lineEnd);
				dataBuffer.writeBytes(lineEnd);

				// create a buffer of maximum size
				FileInputStream fileInputStream = new FileInputStream(reportFile);
				// The buffer is sized from available() and capped at 1024 * 1024 bytes; a 300 KB
				// file gives a 300 KB buffer.
				int bufferSize = Math.min(fileInputStream.available(), 1024 * 1024);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// A zero-length read returns 0, so the loop ends once available() reports nothing
				// left; an empty file sends no bytes.
				while (bytesRead > 0) {
					dataBuffer.write(buffer, 0, bufferSize);
					bufferSize = Math.min(fileInputStream.available(), 1024 * 1024);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				// send multipart form data necesssary after file data...
				dataBuffer.writeBytes(lineEnd);
				dataBuffer.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// sprawdź, czy plik wysłano poprawnie
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					uploadSucceeded = false;

				// close streams
				fileInputStream.close();
				dataBuffer.flush();
				dataBuffer.close();
			} catch (Exception e) {  // cokolwiek się wywali
				e.printStackTrace();
				uploadSucceeded = false;
			}

			// The same file is returned so that onPostExecute can delete it.
			return reportFile;
		}

		@Override
		protected void onPostExecute(File reportFile) {
			super.onPostExecute(reportFile);
			Timber.i("usuwanie: %b", uploadSucceeded);
			// After a failed upload the file is kept and sent again on the next install().
			if (uploadSucceeded) reportFile.delete();
		}

	}

	/**
	 * Zapisz informacje na temat błędu do pliku
	 *
	 * @param reportFile plik, do którego zapisany ma zostać błąd
	 * @param thread     wątek, który wygenerował błąd
	 * @param throwable  zgłoszony błąd
	 */
	private static void writeReport(File reportFile, Thread thread, Throwable throwable) {
		// otwórz strumień, w którym zapisane będę błędy do pliku
		PrintStream writer;
		try {
			// Append mode lets several crashes pile up in one file; the PrintStream autoflushes
			// with UTF-8.
			writer = new PrintStream(new BufferedOutputStream(new FileOutputStream(reportFile,
					true)), true, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// wygeneruj header
		writeHeader(writer);

		// zapisz nazwę wątku
		writer.println(thread == null ? "?" : thread.getName());

		// zapisz error
		throwable.printStackTrace(writer);

		// zamknij strumień
		writer.close();
	}

}
