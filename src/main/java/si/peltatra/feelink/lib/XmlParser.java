/*
 * Fetches an XML document over HTTP inside an AsyncTask and builds either a map of groups or a map
 * of questions with their answer items, depending on the tag given at construction. Each map is
 * keyed by the id taken from an element's first attribute. doInBackground checks connectivity,
 * streams the response from getUrlData into an XmlPullParser and walks its events to fill the
 * public maps. It then posts one TaskDelegate callback to the main looper, passing the task's own
 * map instances, which are cleared at the start of each parse. The constructor casts its context
 * to TaskDelegate, so that context must implement it; SetDelegate can redirect the callbacks
 * afterwards.
 */
package si.peltatra.feelink.lib;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.DetailQuestionItem;

/**
 * Downloads the XML at the first argument and parses it as either groups or questions, as chosen
 * by the tag given to the constructor. Results reach the caller only through TaskDelegate
 * callbacks, which are posted to the UI thread. doInBackground always returns null.
 */
public class XmlParser extends AsyncTask<String, Integer, ArrayList<DetailGroup>>  {
	
	/**
	 * Has one callback per parse kind: groupsEnded after a "groups" parse, questionsEnded after a
	 * "questions" parse.
	 */
	public interface TaskDelegate {
        public void groupsEnded(HashMap<Integer, DetailGroup> Groups);	
        public void questionsEnded(HashMap<Integer, DetailQuestion> Questions);	
    }
	
	/**
	 * These maps are filled during doInBackground and then passed to the callback as the very same
	 * objects. A later parse clears them first.
	 */
	public HashMap<Integer, DetailGroup> _groups = new HashMap<Integer, DetailGroup>();
	public HashMap<Integer, DetailQuestion> _questions = new HashMap<Integer, DetailQuestion>();
	/**
	 * This list is replaced by a new one at each "a" element, so the questions parsed earlier keep
	 * the lists they were given.
	 */
	public ArrayList<DetailQuestionItem> _items = new ArrayList<DetailQuestionItem>();
	private String TAG = getClass().getSimpleName();	
	/**
	 * This is the delegate that receives the posted callback. The constructor sets it from the
	 * context, and SetDelegate can replace it.
	 */
	TaskDelegate caller;
	Context context;	
	private String _tag;	
	Activity _activity;
	public ProgressDialog _progressDialog;
	private TaskDelegate delegate;
	private ProgressDialog dialog;

	/**
	 * The tag must be exactly "groups" or "questions" for anything to be parsed. Any other tag
	 * parses nothing and posts no callback. A context that does not implement TaskDelegate makes
	 * the cast below throw ClassCastException.
	 */
	public XmlParser(Context context, String tag) { // parametrize the constructor
        caller = (TaskDelegate) context; // assign the passed instance to the task delegate object
        this.context = context;
        _tag = tag;
    }
	
	/**
	 * Both delegate fields are pointed at del, so the later callback goes to del instead of the
	 * constructor's context.
	 */
	public void SetDelegate(TaskDelegate del) {
		delegate=del;
		caller=del;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	public ArrayList doInBackground(String... parUrl) {    	
		String tUrl = parUrl[0];   
        try {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, getName returns tag names exactly as written, such as "group"
            // or "q", and the comparisons below depend on that.
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            
            // The two branches are separate ifs on the same tag, so at most one of them runs.
            if(_tag.equals("groups")) {
            	_groups.clear();
            	DetailGroup group = null;          
            	URL url = new URL(tUrl);                       
            	// With no connectivity, the NetworkErrorException below is caught at the end of
            	// this method, which then calls back with nothing read.
            	if (Helper.IsNetworkAvailable(context.getSystemService(Context.CONNECTIVITY_SERVICE))) {            
	            	// Without a charset, InputStreamReader decodes the response with the platform
	            	// default charset.
	            	xpp.setInput(new InputStreamReader(getUrlData(url)));            
	            	int eventType = xpp.getEventType();  
	            	while (eventType != XmlPullParser.END_DOCUMENT) {            		
		                // This is null for events that are not tags, and it is only read inside
		                // the START_TAG case.
		                String tagName = xpp.getName(); //store the current tag
	                    HashMap<String, String> langValue;
		                switch (eventType) {
		                    case XmlPullParser.START_TAG:                     		                    	
		                    	if (tagName.equalsIgnoreCase("group")) {
			                    		group = new DetailGroup();
				                        // Attributes are taken by position, not by name: the first
				                        // is the id and the second is the order, and any others
				                        // are ignored. A non-numeric value throws
				                        // NumberFormatException, which none of the catches below
				                        // handles.
				                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
				                        	if(i == 0) {
				                        		int id = Integer.parseInt(xpp.getAttributeValue(i));
				                        		group.set_id(id);
				                        	} else if(i == 1) {
				                        		int order = Integer.parseInt(xpp.getAttributeValue(i));
				                        		group.set_order(order);
				                        	}                        	
				                        }			                        
			                    } else if (tagName.equals("name")) {                        			                        	
			                    	langValue = new HashMap<String, String>();
			                    	// Each child tag's name becomes a key and its text becomes the
			                    	// value; for example, <name><en>X</en></name> gives {en=X}.
			                    	// nextText leaves the parser on the child's end tag, and
			                    	// nextTag then moves to the next child or to </name>.
			                    	while (!(xpp.nextTag() == XmlPullParser.END_TAG && xpp.getName().equals("name"))){
			                    		eventType = xpp.getEventType();
			                    		if (eventType == XmlPullParser.START_TAG) {
			                    			langValue.put(xpp.getName(), xpp.nextText());
			                    		}
			                    	}			                        	
			                        group.set_langValue(langValue);
			                        // A group is stored only once its name has been read. A later
			                        // group with the same id replaces the earlier one.
			                        _groups.put(group.get_id(), group);	                        
			                    }
		                        break;		                    
		                }
		                eventType = xpp.next();  
	            	} 
                } else {
                	throw new NetworkErrorException();
                }   
            }
            
            if(_tag.equals("questions")) {
            	_questions.clear();
            	DetailQuestion question = null;
            	// This numbers the questions from 1 in document order, so the third question
            	// element gets numCount 3.
            	int numCount = 1;
            	// The type lives outside the loop, so a question with fewer than two attributes
            	// keeps the type of the question before it.
            	String type = "";
            	URL url = new URL(tUrl);    
            	if (Helper.IsNetworkAvailable(context.getSystemService(Context.CONNECTIVITY_SERVICE))) {    
	            	xpp.setInput(new InputStreamReader(getUrlData(url)));            
	            	int eventType = xpp.getEventType();
	            	while (eventType != XmlPullParser.END_DOCUMENT) {            		
		                String tagName = xpp.getName(); //store the current tag
		                HashMap<String, String> langValue;	               
		                switch (eventType) {
		                    case XmlPullParser.START_TAG:
		                    	 if (tagName.equalsIgnoreCase("question")) {
				                    	question = new DetailQuestion();	  
				                    	// The attributes are taken by position: id, type, group id
				                    	// and order.
				                    	for (int i = 0; i < xpp.getAttributeCount(); i++) {
				                    		if(i == 0) {				                    			
				                    			int qid = Integer.parseInt(xpp.getAttributeValue(i));
				                    			question.set_id(qid);
				                    		} else if(i == 1) {
				                    			type = xpp.getAttributeValue(i);
				                    			question.set_type(type);				                    			
				                    		} else if(i == 2) {				                    				
				                    			int groupId = Integer.parseInt(xpp.getAttributeValue(i));
				                    			question.set_groupId(groupId);
				                    		} else if(i == 3) {
				                    			int order = Integer.parseInt(xpp.getAttributeValue(i));
				                    			question.set_order(order);				                    				
				                    		}
				                    	}			      
				                    	question.set_numCount(numCount);
				                    	numCount++;
			                    } else if (tagName.equals("q")) {	                        	
			                    	langValue = new HashMap<String, String>();
			                    	while (!(xpp.nextTag() == XmlPullParser.END_TAG && xpp.getName().equals("q"))){
			                    		eventType = xpp.getEventType();
			                    		if (eventType == XmlPullParser.START_TAG) {
			                    			String key = xpp.getName();
			                    			String val = xpp.nextText();		                    			
			                    			langValue.put(key, val);
			                    		}
			                    	}
			                        question.set_langValue(langValue);
			                    } else if (tagName.equals("a")) {			            
			                    	_items = new ArrayList<DetailQuestionItem>();	
				                    eventType = xpp.nextTag();                    
			                    	tagName = xpp.getName();
			                    	// A text question is stored without reading any items. The
			                    	// break leaves the switch, and the outer loop then steps
			                    	// through the rest of the block, where the switch ignores item
			                    	// and other inner tags.
			                    	if(type.equals("text")) {
			                    		_questions.put(question.get_id(), question);
			                    		break;
			                    	}
			                    	// This walks the children of "a" until </a> is reached,
			                    	// treating only "item" start tags as answers.
			                    	while (!(eventType == XmlPullParser.END_TAG && tagName.equals("a"))){
			                    		
			                    		if (eventType == XmlPullParser.START_TAG && tagName.equals("item")) {
				                    			DetailQuestionItem item = new DetailQuestionItem();				                    			
				                    			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				                    				if(i == 0) {
						                        		int id = Integer.parseInt(xpp.getAttributeValue(i));
						                        		item.set_id(id);
						                        	} else if(i == 1) {
						                        		int order = Integer.parseInt(xpp.getAttributeValue(i));
						                        		item.set_order(order);
						                        	}     
				                    			}	
				                    			langValue = new HashMap<String, String>();
				                    			while (!(xpp.nextTag() == XmlPullParser.END_TAG && xpp.getName().equals("item"))){
					                    			if (xpp.getEventType() == XmlPullParser.START_TAG) {
					                    				String key = xpp.getName();
						                    			String val = xpp.nextText();
						                    			// Ignore empty checkbox
						                    			if(type.equalsIgnoreCase("checkbox") && val.equals("")) {								                    				
						                    				continue;
						                    			}
						                    			langValue.put(key, val);					                    				
					                    			}				                    			
				                    			}	
				                    			// Ignore empty checkbox - empty arrayList
				                    			if(langValue.size() > 0) {
				                    				item.set_langValue(langValue);
				                    				_items.add(item);		                  			                    			
			                    				 	question.set_questionItems(_items);
				                    			}
			                        		} 				                    			
			                    		// The question is stored again on every pass. Because each
			                    		// pass uses the same id and object, the entry is simply
			                    		// overwritten.
			                    		_questions.put(question.get_id(), question);
			                    		// After an item, the parser sits on </item>, so this moves
			                    		// to the next item or to </a>.
			                    		eventType = xpp.nextTag();
			                    		tagName = xpp.getName();
			                    	}
		                    }
	                        break;		                    
		                }
		                // After </a> or any other event, the parser advances one event and the
		                // outer loop carries on.
		                eventType = xpp.next();  
            		} 
            	} else {
            		throw new NetworkErrorException();
            	}
            }     
        } catch (XmlPullParserException e) {
                e.printStackTrace();          
                System.out.println(e.getMessage());   
        } catch (URISyntaxException e) {
            e.printStackTrace();
            System.out.println(e.getMessage()); 
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.out.println(e.getMessage()); 
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage()); 
        } catch (NetworkErrorException e) {
			e.printStackTrace();
		}
        
        // The one callback of a groups or questions download: a failed download or parse still calls
        // back, with what was read so far, so the caller does not wait forever.
        if (_tag.equals("groups") || _tag.equals("questions")) {
        	new Handler(Looper.getMainLooper()).post(new Runnable() {
        		public void run() { if (_tag.equals("groups")) caller.groupsEnded(_groups); else caller.questionsEnded(_questions); }
        	});
        }
        return null;
    }
	
	/**
	 * Returns the element's text, then moves one more tag forward only if nextText did not already
	 * leave the parser on an end tag.
	 */
	private String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = parser.nextText();
	    if (parser.getEventType() != XmlPullParser.END_TAG) {
	        parser.nextTag();
	    }
	    
	    return result;
	}
	 
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
    protected void onPostExecute(ArrayList<DetailGroup> result) {                
        super.onPostExecute(result);
    }
	
	/**
	 * Throws an IOException when the request fails, so the caller's catch handles it.
	 */
	public static InputStream getUrlData(URL url) throws URISyntaxException, IOException{
        InputStream stream = null;

        try {        	
            // This system property applies to the whole process, not only to this request.
            System.setProperty("http.keepAlive", "false");        
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet method = new HttpGet(String.valueOf(url));
            // A new client is created for each call, and the response body is returned whatever
            // its HTTP status.
            HttpResponse res = httpclient.execute(method);    
           
            stream = res.getEntity().getContent();                   
        } catch (IOException e){
            System.out.println("Stream error " + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            System.out.println("Error reading fromUrl" + e.getMessage());
            // Runtime failures, such as the IllegalArgumentException HttpGet throws for an invalid
            // URI, are wrapped here as IOException.
            throw new IOException(e);
        }
        return stream;       
    }
}
