package com.quatatix.yaorendanggui.crowdsourcing.Classes.PushModule.Model;

/**
 * A notification tap's extras, sent to JS as JSON.
 */
public class PushModel {
  public String goType;
  public String title;
  public String goId;
}
