/*
 * Recognises codes from EmoticonTable.emoticonCodes in text that is typed one character at a time.
 * Every code is stored in a static trie of KeyEntry nodes shared by all instances. feed walks the
 * trie through advance, which moves currentNodes one level down, or back to the root on success or
 * failure. state, currentLength and startIndex report progress to callers, and getMatchedIndex
 * returns the table position of the last completed code as a string.
 */
package unnamed;

import java.util.Vector;

public final class PinyinMatcher {
	private static final int MATCH_FAILED = 0;
	private static final int MATCH_PROCEEDING = 1;
	private static final int MATCH_SUCCEED = 2;

	public StringBuffer buffer = new StringBuffer();
	public int state;
	public int currentLength;
	public int startIndex;
	
	private static Vector rootNodes = new Vector(12);
	private Vector currentNodes;
	private int matchedIndex = -1;
	
	/**
	 * Each constructor rebuilds the roots, but insertEntry returns once a code's full path already
	 * exists, so repeated builds add nothing.
	 */
	public PinyinMatcher(){
		buildRootNodes();
		currentNodes = rootNodes;
	}
	
	public final void reset(){
		buffer.setLength(0);
		state = MATCH_FAILED;
		currentLength = 0;
		startIndex = 0;
	}
	
	/**
	 * textLength is the text length including c. Calls with textLength at or below currentLength,
	 * or after a success, are ignored. Example with a single code "ab": 'x' at 1 fails and sets
	 * startIndex to 1; 'a' at 2 proceeds; 'b' at 3 succeeds, leaving currentLength 3 and
	 * matchedIndex 0.
	 */
	public final void feed(final int textLength,final char c){
		if((state!=MATCH_SUCCEED)&&(textLength>currentLength)){
			advance(c);
			if(state==MATCH_FAILED){
				startIndex=textLength;
				currentLength=textLength;

					// 以当前字符为起点重新尝试匹配
					if(this instanceof PinyinMatcher){
						// After a failure the same character is tried again from the root, so it
						// can open a new code; if it does, startIndex steps back one to that
						// character's index.
						advance(c);
						if(state==MATCH_PROCEEDING){
							startIndex--;
							return;
						}
					}
			}else if(state==MATCH_PROCEEDING){
				currentLength=textLength;
			}else if(state==MATCH_SUCCEED){
				currentLength++;
			}
		}
	}
	private static void buildRootNodes(){
		for(int i=0;i<EmoticonTable.emoticonCodes.length;i++){
			insertEntry(EmoticonTable.emoticonCodes[i],rootNodes,i);
		}
	}
	private static void insertEntry(String code,Vector container,int index){
		char key;
		outer:
		while(true){
			key = code.charAt(0);
			int count = container.size();
			if(count<=0){
				break;
			}
			for(int j=0;j<count;j++){
				KeyEntry entryInChain =(KeyEntry)container.elementAt(j);
				if(key==entryInChain.key){
					if(code.length()!=1){
						code = code.substring(1);
						container = entryInChain.items;
						continue outer;
					}
					return;
				}
			}
			break;
		}
		KeyEntry entry = new KeyEntry(key,-1);
		// Only the last character's node carries the code's index; inner nodes keep -1.
		if(code.length()==1){
			entry.index = index;
		}else{
			code = code.substring(1);
			insertEntry(code,entry.items,index);
		}
		container.addElement(entry);
		
	}
	private void advance(char key){
		this.buffer.append(key);
		
		for(int i=0,c=currentNodes.size();i<c;i++){
			KeyEntry entry = (KeyEntry)currentNodes.elementAt(i);
			if(entry.key==key){
				// A node with an index ends the match at once and resets to the root.
				if(entry.index>=0){
					matchedIndex = entry.index;
					currentNodes = rootNodes;
					state = MATCH_SUCCEED;
				}else{
					state = MATCH_PROCEEDING;
					currentNodes=entry.items;
				}
				return;
			}
		}
		state = MATCH_FAILED;
		buffer.setLength(0);
		currentNodes = rootNodes;
	}
	public final String getMatchedIndex(){
		return Integer.toString(matchedIndex);
	}
}
