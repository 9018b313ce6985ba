/*
 * Maps short region codes to display names through one chain of exact string comparisons, and
 * builds a fixed list of region entries in display order. Each entry made by the list builder
 * takes its name from getName in the constructor, so a code added to the list but not to getName
 * shows as "N/A". The list holds the 50 US states plus DC by two-letter code, followed by London
 * and three Canadian regions that are keyed by place names instead.
 */
package com.drarebex.tclib;

import java.util.ArrayList;

/**
 * hard coded list of states for displaying in city list
 */
public class StateInfo {
  /**
   * Key handed to getName: the two-letter postal code for US entries, a place name for the UK and
   * Canada entries.
   */
  public String code;
  /**
   * Set once in the constructor; assigning a new code later does not refresh it.
   */
  public String name;
  /**
   * Starts at zero for every new instance, and nothing in this class changes it.
   */
  public int count = 0;
  
  /**
   * The name is resolved immediately, so a null code throws a NullPointerException here through
   * getName.
   */
  public StateInfo(String code) {
    this.code = code;
    name = getName(code);
  }
  
  /**
   * Compares code against each literal in turn with case-sensitive equals and returns the name of
   * the first match. For example "TX" reaches the Texas branch, while "tx" or an unaccented
   * "Quebec" match nothing and fall through to "N/A".
   */
  public static String getName(String code) {
    // Québec and Ontario map to themselves, so for those entries name equals code.
    return  code.equals("AL") ? "Alabama"  :
            code.equals("AK") ? "Alaska"   :
            code.equals("AZ") ? "Arizona"  :
            code.equals("AR") ? "Arkansas" :
            code.equals("CA") ? "California"      :
            code.equals("CO") ? "Colorado"        :
            code.equals("CT") ? "Connecticut"     :
            code.equals("DE") ? "Delaware"        :
            code.equals("DC") ? "District of Columbia" :
            code.equals("FL") ? "Florida"         :
            code.equals("GA") ? "Georgia"         :
            code.equals("HI") ? "Hawaii"          :
            code.equals("ID") ? "Idaho"           :
            code.equals("IL") ? "Illinois"        :
            code.equals("IN") ? "Indiana"         :
            code.equals("IA") ? "Iowa"            :
            code.equals("KS") ? "Kansas"          :
            code.equals("KY") ? "Kentucky"        :
            code.equals("LA") ? "Louisiana"       :
            code.equals("ME") ? "Maine"           :
            code.equals("MD") ? "Maryland"        :
            code.equals("MA") ? "Massachusetts"   :
            code.equals("MI") ? "Michigan"        :
            code.equals("MN") ? "Minnesota"       :
            code.equals("MS") ? "Mississippi"     :
            code.equals("MO") ? "Missouri"        :
            code.equals("MT") ? "Montana"         :
            code.equals("NE") ? "Nebraska"        :
            code.equals("NV") ? "Nevada"          :
            code.equals("NH") ? "New Hampshire"   :
            code.equals("NJ") ? "New Jersey"      :
            code.equals("NM") ? "New Mexico"      :
            code.equals("NY") ? "New York"        :
            code.equals("NC") ? "North Carolina"  :
            code.equals("ND") ? "North Dakota"    :
            code.equals("OH") ? "Ohio"            :
            code.equals("OK") ? "Oklahoma"        :
            code.equals("OR") ? "Oregon"          :
            code.equals("PA") ? "Pennsylvania"    :
            code.equals("RI") ? "Rhode Island"    :
            code.equals("SC") ? "South Carolina"  :
            code.equals("SD") ? "South Dakota"    :
            code.equals("TN") ? "Tennessee"       :
            code.equals("TX") ? "Texas"           :
            code.equals("UT") ? "Utah"            :
            code.equals("VT") ? "Vermont"         :
            code.equals("VA") ? "Virginia"        :
            code.equals("WA") ? "Washington"      :
            code.equals("WV") ? "West Virginia"   :
            code.equals("WI") ? "Wisconsin"       :
            code.equals("WY") ? "Wyoming"         :
            // UK
            code.equals("London") ? "Greater London" :
            // Canada
            code.equals("Vancouver") ? "Greater Vancouver" :
            code.equals("Québec") ? "Québec" :
            code.equals("Ontario") ? "Ontario" :
            // N/A
             "N/A";
  }
  
  /**
   * Builds a new list on every call, so each caller gets its own entries, all with count 0. The
   * order of additions is the display order: US entries sorted by state name rather than by code
   * (DC sits between DE and FL, IA after IN), then London, then the Canadian regions.
   */
  public static ArrayList<Object> getStateArray() {
    // Elements are typed as Object, so readers must cast each one back to StateInfo.
    ArrayList<Object> sarray = new ArrayList<Object>();    
    sarray.add(new StateInfo("AL"));
    sarray.add(new StateInfo("AK"));
    sarray.add(new StateInfo("AZ"));
    sarray.add(new StateInfo("AR"));
    sarray.add(new StateInfo("CA"));
    sarray.add(new StateInfo("CO"));
    sarray.add(new StateInfo("CT"));
    sarray.add(new StateInfo("DE"));
    sarray.add(new StateInfo("DC"));
    sarray.add(new StateInfo("FL"));
    sarray.add(new StateInfo("GA"));
    sarray.add(new StateInfo("HI"));
    sarray.add(new StateInfo("ID"));
    sarray.add(new StateInfo("IL"));
    sarray.add(new StateInfo("IN"));
    sarray.add(new StateInfo("IA"));
    sarray.add(new StateInfo("KS"));
    sarray.add(new StateInfo("KY"));
    sarray.add(new StateInfo("LA"));
    sarray.add(new StateInfo("ME"));
    sarray.add(new StateInfo("MD"));
    sarray.add(new StateInfo("MA"));
    sarray.add(new StateInfo("MI"));
    sarray.add(new StateInfo("MN"));
    sarray.add(new StateInfo("MS"));
    sarray.add(new StateInfo("MO"));
    sarray.add(new StateInfo("MT"));
    sarray.add(new StateInfo("NE"));
    sarray.add(new StateInfo("NV"));
    sarray.add(new StateInfo("NH"));
    sarray.add(new StateInfo("NJ"));
    sarray.add(new StateInfo("NM"));
    sarray.add(new StateInfo("NY"));
    sarray.add(new StateInfo("NC"));
    sarray.add(new StateInfo("ND"));
    sarray.add(new StateInfo("OH"));
    sarray.add(new StateInfo("OK"));
    sarray.add(new StateInfo("OR"));
    sarray.add(new StateInfo("PA"));
    sarray.add(new StateInfo("RI"));
    sarray.add(new StateInfo("SC"));
    sarray.add(new StateInfo("SD"));
    sarray.add(new StateInfo("TN"));
    sarray.add(new StateInfo("TX"));
    sarray.add(new StateInfo("UT"));
    sarray.add(new StateInfo("VT"));
    sarray.add(new StateInfo("VA"));
    sarray.add(new StateInfo("WA"));
    sarray.add(new StateInfo("WV"));
    sarray.add(new StateInfo("WI"));
    sarray.add(new StateInfo("WY"));
    // UK
    sarray.add(new StateInfo("London"));
    
    // Canada
    sarray.add(new StateInfo("Vancouver"));
    // The code must keep the accented letter to match the literal in getName; any other spelling
    // gets the name "N/A".
    sarray.add(new StateInfo("Québec"));
    sarray.add(new StateInfo("Ontario"));
    
    // 55 entries in all: 51 US (50 states and DC), one UK and three Canadian.
    return sarray;
  }
}
