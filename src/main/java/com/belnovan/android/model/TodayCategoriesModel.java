/*
 * Mutable holder for one category row, filled by the category tasks.
 */
package com.belnovan.android.model;

public class TodayCategoriesModel {	
		public long id;
        public String name;
        public double value;
}
