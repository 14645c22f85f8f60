package com.prilatia.client.android;

/**  Briefly describes the source of the last barcode scan.*/
enum IntentSource {

  // The user chose to launch Barcode Scanner from within another app
  NATIVE_APP_INTENT,

  // The user chose to perform a product search.
  PRODUCT_SEARCH_LINK,

  // The user chose to perform a chooser barcode scan.
  ZXING_LINK,

  // No information about the source of the last scan.
  NONE
}
