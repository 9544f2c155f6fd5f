/*
 * A class with no fields and no methods, so it carries no state.
 */
package com.quatatix.yaorendanggui.crowdsourcing.Classes.CropImagePickerManager.CropImagePicker.bean;

public class ImageItem {
}
