/*
 * Maps between language ids and display names using two parallel arrays, where the same index
 * pairs an id with its name; lookups scan linearly and fall back to defaults when nothing matches.
 */
package com.pelnevio.smartbar;

public class Languages {
	public final static CharSequence ENGLISH_LANG_ID="en";
	public final static CharSequence ENGLISH_LANG_NAME="English";
	
	public static CharSequence DEFAULT_LANG_ID=ENGLISH_LANG_ID;
	public static CharSequence DEFAULT_LANG_NAME=ENGLISH_LANG_NAME;
	
	public final static CharSequence LANGUAGE_NAMES[] = {"Chinese","English","French","Japanese","Vietnamese"};
	public final static CharSequence LANGUAGE_IDS[] = { "cn", "en", "fr","jp","vi"};
	
	
	/**
	 * Searches LANGUAGE_NAMES and returns the id at the matching index; no match returns
	 * DEFAULT_LANG_ID.
	 */
	public static CharSequence getLanguageName(CharSequence langId){
		int size = LANGUAGE_IDS.length;
		CharSequence rs = DEFAULT_LANG_ID;
		for(int i=0;i<size;i++){
			if (LANGUAGE_NAMES[i].equals(langId)){
				rs=LANGUAGE_IDS[i];
				break;
			}
		}
		return rs;
		
	}
	
	public static CharSequence getLanguageId(CharSequence langName){
		int size = LANGUAGE_IDS.length;
		CharSequence rs = DEFAULT_LANG_NAME;
		for(int i=0;i<size;i++){
			if (LANGUAGE_IDS[i].equals(langName)){
				rs=LANGUAGE_NAMES[i];
				break;
			}
		}
		return rs;
	}
	
	/**
	 * No match returns 1, the English slot in both arrays.
	 */
	public static int indexOfId(CharSequence langId){
		int size = LANGUAGE_IDS.length;
		for(int i=0;i<size;i++){
			if (LANGUAGE_IDS[i].equals(langId)){
				return i;
			}
		}
		return 1;
	}
	
	public static int indexOfName(CharSequence langName){
		int size = LANGUAGE_IDS.length;
		for(int i=0;i<size;i++){
			if (LANGUAGE_NAMES[i].equals(langName)){
				return i;
			}
		}
		return 1;
	}
	
	/**
	 * pos must be 0 to 4, or the array access throws.
	 */
	public static CharSequence getLanguageId(int pos){
		return LANGUAGE_IDS[pos];
	}

}
