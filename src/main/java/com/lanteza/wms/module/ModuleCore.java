/*
 * Handles client stream commands, each a static handler taking the client, the request function
 * and its AMF parameter list, with the first argument read from index 3. Streams live in the
 * application's MediaStreamMap and are keyed per client by an id. createStream and initStream hand
 * out ids; later stream commands find their stream through function.getSrc(). Publish and play
 * check access on the stream, then either change its state or queue a refusal status on the
 * client's ResponseFunctions. The play and play2 entry points parse their arguments differently
 * but share the private switchStream, stopStream and playStream helpers, chosen by playType. Code
 * that changes a stream holds the stream object's monitor, so other code synchronizing on the same
 * stream cannot interleave with it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * 流程分析:
 * 		* 创建流
 * 		* 释放流
 * 		* 获取最后一个流 id
 * 		* 删除流
 * 		* 发布流 
 * 		* play 2
 * 		* play 
 * 		* closeStream 
 * 		* seek
 * 		* 暂停
 * 		* setBufferTime
 * 		* 获取客户端 id
 * 		* 获取模块版本
 * 		* setLiveStreamPacketizer
 * 		* initLiveStreamRepeating
 * 		* getLiveStreamPacketizer
 * 		* setStreamType
 * 		* getStreamType
 * 		* 接收音频
 * 		* receiveVideo
 * 		* 获得流的比特率
 * 		* getStreamLength
 * 		* getRepeaterOriginUrl
 * 		* setRepeaterOriginUrl
 * 		* FCPublish
 */
public class ModuleCore extends ModuleBase 
{
    // Stream management
    /**
     * 创建流
     * @param client        客户端
     * @param function      请求方法
     * @param params        请求参数
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params) 
    {
        // Takes the index MediaStreamMap reports as next for this client and fetches the stream
        // under it with the true flag. That same number is stored as the client's last stream id
        // and sent back through sendResult, so a later getLastStreamId returns it.
        IApplicationInstance appInstance = getAppInstance(client);	// 应用实例
        MediaStreamMap mediaStreams = appInstance.getStreams();		// 获得 MediaStreamMap
        int nextStreamId = mediaStreams.getNextStreamIndex(client);	// 下一个 streamId
        IMediaStream stream = mediaStreams.getStream(client, nextStreamId, true);
        int streamId = nextStreamId;

        // Logging needs both a non-null stream and a live connection. The id is stored and sent
        // even when getStream returned null or the client has dropped.
        if (stream != null && client.isConnected()) 
        {
            // 日志
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
            			stream,
                        Base64.subSequence(41 * 27, ""), 
                        "",
                        200,
                        Base64.subSequence(-23 - -50, "") + client.getStreamType() + Base64.subSequence(19 + 14, "") + nextStreamId);
        }

        ((Client) client).setLastStreamId(streamId);
        // The reply carries only the numeric id. The client is expected to use it as the source id
        // of its later publish, play and seek requests.
        sendResult(client, params, streamId);
    }

    /**
     * 初始化流(流存在则关闭流)
     * @param client	客户端
     * @param function	请求方法
     * @param params	请求参数
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params) 
    {
    	// Rebuilds a stream slot under an id the caller chooses instead of one the map allocates.
    	// Any stream already under that id is closed and removed, and then the slot is fetched
    	// again with the same true flag createStream uses. Unlike createStream, no result is sent
    	// back.
    	IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();	// WMS 流
        // Stays 0 when the fourth parameter is missing or is not an AMF number, and the streamId >
        // 0 guard then makes the whole call a no-op.
        int streamId = 0;	// 初始化流id

        // 1. 获得流id,从第四个参数获得
        if (params.size() >= 4) 
        {
            AMFData p = params.get(3);
            if (p.getType() == AMFData.NUMBER) 	// AMF 数字
            {
                // AMF numbers arrive as Double, so 3.0 becomes id 3 and a fractional 3.7 is
                // truncated to 3.
                streamId = ((Double) p.getValue()).intValue();
            }
        }

        // 2. 如果流存在则关闭流,并将已存在的流移除(MediaStreamMap)
        if (streamId > 0) 
        {
        	// 已存在的 stream
            IMediaStream oldStream = mediaStreams.getStream(client, streamId);
            // The old stream is closed through the client first and only then removed from the
            // map, so the getStream call that follows starts from an empty slot for this id.
            if (oldStream != null) 
            {
            	// 关闭之后,再将已存在的流移除.
                ((Client) client).closeOpenStream(oldStream);
                mediaStreams.removeStream(client, streamId);
            }

            // 新的 Stream
            IMediaStream newStream = mediaStreams.getStream(client, streamId, true);
            // The last stream id changes only when a stream is obtained. A null result leaves the
            // client's previous last id in place.
            if (newStream != null) 
            {
            	// 获取连接状态
                if (client.isConnected())
				{
					// 日志
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
											newStream,
											JSON.regionMatches("", 31 - 39),
											"",
											200,
											Base64.subSequence(70 + 55, "") + client.getStreamType() + JSON.regionMatches("", -25 - 56) + streamId);
				}
                // 设置"最后的流ID"
                ((Client) client).setLastStreamId(streamId);
            }
        }
    }
    /**
     * 流释放
     * @param client		客户端
     * @param function		请求方法
     * @param params		请求参数
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) 
    {
        // This default matters only in theory: when there are fewer than four parameters the whole
        // body is skipped, and otherwise the value is replaced by the fourth argument.
        String streamUID = Base64.subSequence(404 / 107, "");
        
        if (params.size() >= 4) 						// 获取流名称
        {
            // getParamString may give null here. The split below is then skipped, and the null
            // name goes on to the map lookup.
            streamUID = getParamString(params, 3);		// 第 4 个元素
            
            
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap mediaStreams = appInstance.getStreams();

            String streamExt = "";
            String streamType = Base64.subSequence(361 / 115, "");
            // Splits the name into base name and extension, using the default stream type as the
            // fallback. The extension is kept only in this method and is not used afterwards.
            if (streamUID != null) 
            {
            	// 拆分为 streamName, streamExt
                String[] streamUIDArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);	//流名称, 流类型
                streamUID = streamUIDArray[0];
                streamExt = streamUIDArray[1];
                
                // 1. streamName 拆分为 streamUID, queryStr
                boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(18 - -47, "")) >= 0;
                int queryStrPos = streamUID.indexOf("");
                if (!isUIDWithQuery) 
                {
                    if (queryStrPos >= 0)
                    {
                        @SuppressWarnings("unused")
                        String queryStr = streamUID.substring(queryStrPos + 1);
                        streamUID = streamUID.substring(0, queryStrPos);
                    }
                }
            }
            
            // 2. 关闭流
            boolean streamCleared = true;
            
            // 获取流
            IMediaStream closeStream = mediaStreams.getStream(streamUID);
            
            // When the named stream has an owning client, it is closed through that client and the
            // name is not cleared here. The map's name entry is cleared only when no stream was
            // found or the stream had no client.
            if (closeStream != null) 
            {
            	// 获取流客户端
                IClient streamClient = closeStream.getClient();
                
                if (streamClient != null) 
                {
                	// 直接关闭流
                    try {
                        ((Client) streamClient).closeOpenStream(closeStream);
                    }
                    catch (Exception e) 
                    {
                        // A failing close is logged with the stream name and the exception text
                        // and goes no further. streamCleared still becomes false after the catch.
                        getLogger().error(Base64.subSequence(72 + 90, "") + streamUID + JSON.regionMatches("", 72 - 9) + e.toString());
                    }
                    streamCleared = false;
                }
            }

            // 3. mediaStreams 清除流名
            if (streamCleared)
                mediaStreams.clearStreamName(streamUID);
        }
    }
    /**
     * 获取最后一个流
     * @param client	客户端
     * @param function	请求方法
     * @param params	请求参数
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) 
    {
        // Returns the value createStream or initStream stored last. The cast means the client must
        // be the concrete Client class, or a ClassCastException results.
        int streamId = ((Client) client).getLastStreamId();
        sendResult(client, params, streamId);
    }
    /**
     * 删除流
     * @param client	客户端
     * @param function	请求方法
     * @param params	请求参数
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) 
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        // Stays 0 when the argument is absent or not numeric. Stream id 0 is therefore never
        // deleted by this handler.
        int streamId = 0;

        if (params.size() >= 4) 
        {
            AMFData p = params.get(3);		// 3号位置为流ID
            if (p.getType() == AMFData.NUMBER) 	// AMF 数字
            {
                streamId = ((Double) p.getValue()).intValue();
            }
        }

        // Follows the same close-then-remove order as initStream, but closes without first
        // checking what getStream returned.
        if (streamId > 0) 
        {
             IMediaStream closeStream = mediaStreams.getStream(client, streamId);
             ((Client) client).closeOpenStream(closeStream);	// Close Stream
             mediaStreams.removeStream(client, streamId);		// Remove Stream
        }
    }
    /**
     * 发布流
     * @param client	客户端
     * @param function	请求方法
     * @param params	请求参数
     */
    @SuppressWarnings("unused")
	public static void publish(IClient client, RequestFunction function, AMFDataList params) 
    {
    	
        // Publishes the client's stream at the request's source id under the name in the fourth
        // argument. The fifth argument is a mode string that sets the record and append flags. On
        // allowed access the stream state is set and publishing starts; on refused access a
        // failure status is queued and a 401 is logged.
        ResponseFunctions responseFunctions = client.getRespFunctions();
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        // The client id is added to every status body built below, both for success and for
        // failure.
        double clientId = client.getClientId();
        String streamUID = null;
        String queryStr = "";
        String streamExt = "";
        String streamType = Base64.subSequence(43 * 33, "");
        // The source id of the request chooses which of the client's streams is published.
        int srcStreamId = function.getSrc();
        if (params.size() >= 4) 
        {
            AMFData p2 = params.get(3);
            if (p2.getType() == AMFData.STRING) 	// AMF 字符串
            {
                streamUID = (String) p2.getValue();
                if (streamUID != null) 
                {
                    streamUID = streamUID.trim();
                    // Two reserved names, compared without case after trimming, are turned into
                    // null. That sends control to the final else branch, which closes the stream
                    // instead of publishing.
                    if (streamUID.equalsIgnoreCase(JSON.regionMatches("", 59 * 3)) || streamUID.equalsIgnoreCase(JSON.regionMatches("", 33 * 29))) 
                    {
                        streamUID = null;
                    }
                }
            }
        }

        // Only a real name reaches the publish logic. A missing, non-string or reserved name leads
        // to the close branch at the end.
        if (streamUID != null) 
        {
	        // 1. 拆分流名与扩展名
            String[] streamUIDArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);
            streamUID = streamUIDArray[0];
            streamExt = streamUIDArray[1];

	        // 2. 拆分查询参数
            boolean isUIDWithQuery = streamUID.indexOf(JSON.regionMatches("", 18 - 60)) >= 0;
            int queryStrPos = streamUID.indexOf("");
            if (!isUIDWithQuery) 
            {
                if (queryStrPos >= 0) 
                {
                    queryStr = streamUID.substring(queryStrPos + 1);
                    streamUID = streamUID.substring(0, queryStrPos);
                }
            }

            boolean isRecord = false;
            
            WMSProperties streamProps = null;

			// 3. 获取IMediaStream
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            
            // Append starts from the stream's current flag. The mode string below can only switch
            // it on, never off, so a stream that was already appending stays appending.
            boolean isAppend = (stream == null ? false : stream.isAppend());
            
			// 4. 根据第 5 个参数设置 isRecord, isAppend
            if (params.size() >= 5) 
            {
                AMFData p3 = params.get(4);
                if (p3.getType() == AMFData.STRING) 	// AMF 字符串
                {
                    String modeStr = (String) p3.getValue();
                    // Only the first token after splitting is compared, without case. Two keywords
                    // set isRecord and a third sets isAppend, so one token sets at most one of the
                    // two flags.
                    String[] modeKeys = modeStr.split(JSON.regionMatches("", -57 - -3));
                    if (modeKeys.length > 0) {
                        if (modeKeys[0].compareToIgnoreCase(JSON.regionMatches("", -49 - 21)) == 0 || modeKeys[0].compareToIgnoreCase(Base64.subSequence(13 * 7, "")) == 0) 
                        {
                            isRecord = true;
                        }
                        if (modeKeys[0].compareToIgnoreCase(Base64.subSequence(50 - 8, "")) == 0) 
                        {
                            isAppend = true;
                        }
                    }
                }
            }

            // 如果流存在,
            if (stream != null) 
            {
                // The stream's monitor is held through the access check, the response building,
                // the state changes and the notifications. Other code synchronizing on this stream
                // waits until publish has finished.
                synchronized (stream) 
                {
                	// 根据 streamUID(流名) 获得 boolean[]
                	// boolean[0](stream 是否可以访问) boolean[1](publish 是否符合发布要求)
                    boolean[] access = stream.getAccess(client, streamUID);
                    
                    // 客户端返回(将 stream 封装成响应对象) (发布者)
                    ResponseFunction callback = null;
                    // The status goes to the stream's owning client, built from the stream's
                    // response template and tagged with the request's source id.
                    callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    callback.createDefaultMessage(JSON.regionMatches("", -20 - -43), 0);
                    callback.setSrc(srcStreamId);
                    //授权
                    if (access[1]) 
                    {
	                    // 发布正常, 放入结果集
                        AMFDataObj responseInfo = new AMFDataObj();
                        // The success body has four entries: two fixed values, a message built
                        // around the stream name, and the client id.
                        responseInfo.put(JSON.regionMatches("", 86 - 3), new AMFDataItem(Base64.subSequence(57 * 51, "")));
                        responseInfo.put(JSON.regionMatches("", 57 * 35), new AMFDataItem(Base64.subSequence(82 - 3, "")));
                        responseInfo.put(Base64.subSequence(1031 / 237, ""), new AMFDataItem(JSON.regionMatches("", 17 * 61) + streamUID + ""));
                        responseInfo.put(Base64.subSequence(-17 + 27, ""), new AMFDataItem(clientId));
                        callback.addBody(responseInfo);
                        
                        // On success, an extra response with an empty byte payload and doBreak set
                        // is queued before the status callback. The flag for logging the publish
                        // stop is also set on the stream.
                        byte[] extraData = {};
                        ResponseFunction modresp = new ResponseFunction(client);
                        modresp.addBytes(extraData);
                        modresp.doBreak = true;
                        responseFunctions.add(modresp);
                        stream.setSendPublishStopLogEvent(true);
                    } 
                    else 
                    {
                    	// 发布失败, 放入结果集
                        AMFDataObj responseInfo = new AMFDataObj();
                        // The failure body has the same four-entry shape as the success body, with
                        // different fixed values and message text.
                        responseInfo.put(Base64.subSequence(291 / 81, ""), new AMFDataItem(JSON.regionMatches("", 554 / 150)));
                        responseInfo.put(Base64.subSequence(-41 - 34, ""), new AMFDataItem(Base64.subSequence(74 + 16, "")));
                        responseInfo.put(Base64.subSequence(-44 - -58, ""), new AMFDataItem(JSON.regionMatches("", 39 - 13) + streamUID + ""));
                        responseInfo.put(JSON.regionMatches("", 49 * 63), new AMFDataItem(clientId));
                        callback.addBody(responseInfo);
                    }
                    // The callback is queued on both branches. When access is allowed it comes
                    // after the empty-payload response.
                    responseFunctions.add(callback);
                    
                    // 发布正常
                    if (access[1]) 
                    {
                        // All stream fields are set before addPublishStreams and startPublishing
                        // run, so both see the final name, extension, query and record/append
                        // flags.
                        stream.setOpen(true);						// 是否打开
                        stream.setRecord(isRecord);					// 是否记录
                        stream.setAppend(isAppend);					// 是否追加
                        stream.setName(streamUID);					// 流名
                        stream.setExt(streamExt);					// 流后缀
                        stream.setQueryStr(queryStr);				// 流参数
                        
                        ((Client) client).addPublishStreams(stream);// 将 stream 加入发布列表
                        // When recording, a second status message is queued and record-stop
                        // logging is enabled, and play waiters are not notified. Without
                        // recording, notifyPlayPublish is called instead.
                        if (access[1])
                        {
				        	// 记录
                            if (isRecord) 
                            {
                            	// 封装成响应对象
                                callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                callback.createDefaultMessage(JSON.regionMatches("", 17 - -36), 0);
                                callback.setSrc(srcStreamId);
                                AMFDataObj responseInfo = new AMFDataObj();
                                responseInfo.put(Base64.subSequence(57 * 63, ""), new AMFDataItem(Base64.subSequence(148 / 45, "")));
                                responseInfo.put(Base64.subSequence(57 * 27, ""), new AMFDataItem(Base64.subSequence(120 - 100, "")));
                                responseInfo.put(JSON.regionMatches("", 17 + 113), new AMFDataItem(Base64.subSequence(12 - 8, "") + streamUID + ""));
                                responseInfo.put(Base64.subSequence(126 - 14, ""), new AMFDataItem(clientId));
                                callback.addBody(responseInfo);
                                responseFunctions.add(callback);
                               
                                stream.setSendRecordStopLogEvent(true);
                            }
                            // 不录制时通知发布
                            else 
                            {
                                mediaStreams.notifyPlayPublish(stream);
                            }
                        }
                        // Publishing starts only after the state and responses are in place. A 200
                        // entry is logged for the publish, another for recording when isRecord is
                        // set, and notifyActionPublish runs last with the final flags.
                        stream.startPublishing();
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                                JSON.regionMatches("", 47 * 23),
                                "",
                                200,
                                streamUID);
                        if (isRecord) 
                        {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
                                    stream,
                                    JSON.regionMatches("", 29 - 25),
                                    "",
                                    200,
                                    streamUID);
                        }
                        stream.notifyActionPublish(streamUID, isRecord, isAppend);
                    } 
                    else 
                    {
                        // Refused publishes change no stream state. A 401 entry is logged in
                        // addition to the failure status queued above.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
                                stream,
                                Base64.subSequence(52 - 44, ""),
                                "",
                                401,
                                streamUID);
                    }
                }
            }
        } 
        else 
        {
            // A missing or reserved name means unpublish: the client's stream at the source id is
            // closed and no response is queued.
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) 
            {
                ((Client) client).closeOpenStream(stream);
            }
        }
    }

    /**
     * Accepts the command and ignores all of its arguments. No state changes and no response is
     * queued.
     */
    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) 
    {
        // no-op
    }

    // Run time
    /**
     * 有访问权限时切换流, 否则返回拒绝响应
     * @param client				客户端
     * @param stream				流
     * @param streamUID				流名称
     * @param otherStreamUID		另一个流名称
     * @param streamExt				流后缀
     * @param queryStr				?参数
     * @param startPlayStream		开始位置
     * @param startInterruptStream	时长
     * @param playType				播放类型
     */
    private static void switchStream(IClient client, IMediaStream stream,
            String streamUID, String otherStreamUID, String streamExt,
            String queryStr, double startPlayStream,
            double startInterruptStream, int playType) {
        // Serves playType 12 and 13 from play and play2. With access[0] it passes every play
        // argument to stream.switchName; without it, it queues a refusal status to the stream's
        // owner and logs a 401. A null stream makes it a no-op.
        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);
        if (stream != null) {
            synchronized (stream) {
                // access[0] 确定, 正常访问
                boolean[] access = stream.getAccess(client, streamUID);
                if (access[0]) {
                    stream.switchName(streamUID, otherStreamUID, streamExt, queryStr,
                            startPlayStream, startInterruptStream, playType);
                } else {
                    ResponseFunction callback = null;
                    callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    callback.createDefaultMessage(JSON.regionMatches("", -60 - 36), 0);
                    // The source id comes from the stream itself rather than from the request,
                    // which keeps the refusal tied to the stream's own id.
                    callback.setSrc(stream.getSrc());
                    AMFDataObj responseInfo = null;
                    responseInfo = new AMFDataObj();
                    responseInfo.put(JSON.regionMatches("", 885 / 130), new AMFDataItem(Base64.subSequence(36 - -1, "")));
                    responseInfo.put(JSON.regionMatches("", 19 + 120), new AMFDataItem(JSON.regionMatches("", 4 + 12)));
                    responseInfo.put(Base64.subSequence(-2 - 45, ""), new AMFDataItem(JSON.regionMatches("", 164 / 38) + streamUID + ""));
                    responseInfo.put(JSON.regionMatches("", 21 * 31), new AMFDataItem(clientId));
                    callback.addBody(responseInfo);
                    responseFunctions.add(callback);
                    
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            Base64.subSequence(63 - -17, ""),
                            "",
                            401,
                            streamUID);
                }
            }
        }
    }
    
    /**
     * 有访问权限时停止流, 否则返回拒绝响应
     * @param client				客户端
     * @param stream				流
     * @param streamUID				流名称
     * @param otherStreamUID		另一个流名称
     * @param streamExt				流后缀
     * @param queryStr				?参数
     * @param startPlayStream		开始位置
     * @param startInterruptStream	时长
     * @param playType				播放类型
     */
    private static void stopStream(IClient client, IMediaStream stream,
            String streamUID, String otherStreamUID, String streamExt,
            String queryStr, double startPlayStream,
            double startInterruptStream, int playType) {
        // Serves playType 10 from play and play2. It follows the same access check and refusal
        // path as switchStream but calls stream.stopName on success.
        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);
        if (stream != null) {
        	// 代码块锁, 防止 stream 被其他线程影响
            synchronized (stream) {
                boolean[] access = stream.getAccess(client, streamUID);
                if (access[0]) {
                    stream.stopName(streamUID, otherStreamUID, streamExt, queryStr,
                            startPlayStream, startInterruptStream, playType);
                } else {
                    ResponseFunction callback = null;
                    callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    callback.createDefaultMessage(JSON.regionMatches("", 45 * 37), 0);
                    callback.setSrc(stream.getSrc());
                    AMFDataObj responseInfo = null;
                    responseInfo = new AMFDataObj();
                    responseInfo.put(JSON.regionMatches("", 1092 / 186), new AMFDataItem(Base64.subSequence(9 * 17, "")));
                    responseInfo.put(Base64.subSequence(17 + 43, ""), new AMFDataItem(JSON.regionMatches("", 22 + 122)));
                    responseInfo.put(Base64.subSequence(272 / 67, ""), new AMFDataItem(Base64.subSequence(831 / 132, "") + streamUID + ""));
                    responseInfo.put(Base64.subSequence(-19 - -40, ""), new AMFDataItem(clientId));
                    callback.addBody(responseInfo);
                    responseFunctions.add(callback);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            Base64.subSequence(55 * 37, ""),
                            "",
                            401,
                            streamUID);
                }
            }
        }
    }
    
    /**
     * 使得 client 开始播放流
     * @param client				客户端
     * @param stream				流
     * @param streamUID				流名称
     * @param otherStreamUID		另一个流名称
     * @param streamExt				流后缀
     * @param queryStr				?参数
     * @param startPlayStream		开始位置
     * @param startInterruptStream	时长
     * @param playType				播放类型
     */
    private static void playStream(IClient client, IMediaStream stream,
            String streamUID, String otherStreamUID, String streamExt,
            String queryStr, double startPlayStream,
            double startInterruptStream, int playType) {
        // Starts or resets playback on the stream after an access[0] check. A refusal queues a
        // failure status and logs a 401, and a null stream does nothing.
        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);
        if (stream != null) 
        {
            synchronized (stream) 
            {
            	// access[0] 确定, 正常访问
                boolean[] access = stream.getAccess(client, streamUID);
                // The open and play flags and all name and position arguments are applied before
                // the playType branch. Every allowed call therefore updates the stream's name,
                // whatever its type.
                if (access[0]) 
                {
                	// 播放
                    stream.setOpen(true);
                    stream.setPlay(true);
                    
                    // 设置参数
					stream.setName(streamUID, otherStreamUID, streamExt, queryStr,
                            startPlayStream, startInterruptStream, playType);
					
					// 返回规范化参数
                    String modName = stream.getName();
                    // The player can be null, so each player call below is guarded.
                    IMediaStreamPlay player = stream.getPlayer();

                    // 根据播放类型参数判断: 1 或 3 时重新开始播放, 0 或 2 时只重置播放器
                    if (playType != 1 && playType != 3)
                    {
                        // Reached for every type except 1 and 3. Only 0 and 2 act here, with
                        // reset(false) and no restart; any other value, such as 5, changes only
                        // the settings applied above.
                        if ((playType == 0 || playType == 2) && player != null)
                            player.reset(false);
                    }
                    else
                    {
	                    // The client's fast-play settings move to the stream and are then cleared
	                    // on the client, so they apply to this one play request only. seek and
	                    // pause do the same.
	                    stream.setFastPlaySettings(client.getFastPlaySettings());					// 客户端的"快速播放参数"交给 stream
	                    client.clearFastPlaySettings();
	
	                    ((Client) client).addPlayStreams(stream);									// 将 stream 加入播放列表
	
	                    // 播放器存在时重新开始播放
	                    if (player != null)
	                    {   
	                        // Resets, interrupts, then starts, so a player that is already running
	                        // restarts from the new settings rather than carrying on.
	                        player.reset(true);
	                        player.interruptPlay();
	                        player.startPlay();
	                    }
	
	                    // Registers the stream under the name read back from stream.getName()
	                    // after setName, which may differ from the raw streamUID passed in.
	                    appInstance.addPlayStreamByName(stream, modName);							// 按流名登记 stream
	                }
                }
                else 
                {
                    // The refusal body has the same four-entry shape as the publish failure, with
                    // the message built around the requested name.
                    ResponseFunction callback = null;
                    callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    callback.createDefaultMessage(JSON.regionMatches("", 48 - 20), 0);
                    callback.setSrc(stream.getSrc());
                    AMFDataObj responseInfo = null;
                    responseInfo = new AMFDataObj();
                    responseInfo.put(Base64.subSequence(309 / 88, ""), new AMFDataItem(Base64.subSequence(60 - 41, "")));
                    responseInfo.put(Base64.subSequence(19 * 19, ""), new AMFDataItem(JSON.regionMatches("", 1377 / 203)));
                    responseInfo.put(JSON.regionMatches("", 35 * 17), new AMFDataItem(Base64.subSequence(925 / 160, "") + streamUID + ""));
                    responseInfo.put(JSON.regionMatches("", 67 + 63), new AMFDataItem(clientId));
                    callback.addBody(responseInfo);
                    responseFunctions.add(callback);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
                            JSON.regionMatches("", 9 * 19),
                            "",
                            401,
                            streamUID);
                }
            }
        }
    }
    /**
     * 执行 play, 参数为对象
     * @param client		客户端
     * @param function		请求方法
     * @param params		请求参数
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params) 
    {
        // Object form of play: index 3 must be an AMF object whose keys give name, second name,
        // start, length and transition. Any other parameter shape does nothing. Any exception is
        // logged with its stack trace and goes no further, with no response queued.
        try 
        {
        	// 3号位置是一个 AMF 对象
            if (params.size() > 3 && params.get(3).getType() == AMFData.OBJECT) 
            {
            	AMFDataObj param = params.getObject(3);							
                
            	// Placeholder name, replaced only when the object has the name key.
            	String streamUID = JSON.regionMatches("", 25 * 39);			// 流名称
                String otherStreamUID = null;
                String streamExt = Base64.subSequence(19 * 57, ""); 
                String queryStr = "";
                // These defaults match those in play. Start and length are read below with getInt,
                // so a start of 12.5 arrives here as 12.
                double startPlayStream = -2;
                double startInterruptStream = -1;
                int playType = 1;
                // Cleared when alias resolution refuses the name. Parsing then goes on, but
                // nothing is dispatched.
                boolean isValid = true;
                int srcStreamId = function.getSrc();
                
                IApplicationInstance appInstance = client.getAppInstance();
                // The target stream is the client's stream at the request's source id. The helpers
                // do nothing when it is null.
                IMediaStream stream = appInstance.getStreams().getStream(client, srcStreamId);
                ResponseFunctions responseFunctions = client.getRespFunctions();
                double clientId = client.getClientId();
                
                // 1. 流名称
                if (param.containsKey(Base64.subSequence(45 * 49, ""))) 
                {
                    streamUID = param.getString(JSON.regionMatches("", 663 / 210));
                    
	                // 1.1 流名称不为 null
                    if (streamUID != null) 
                    {
                    	// 别名
						String alias = streamUID;
                        // Alias resolution can rewrite the name or return null to refuse it. The
                        // original text is kept in alias so the refusal message shows what the
                        // client asked for.
                        streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
                        
				        // 1.1.1 别名失败
                        if (streamUID == null)
                        {	
		                    // 封装消息
                            ResponseFunction callback = null;
                            callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            callback.createDefaultMessage(Base64.subSequence(23 - -21, ""), 0);
                            callback.setSrc(stream.getSrc());
                            AMFDataObj responseInfo = null;
                            responseInfo = new AMFDataObj();
                            responseInfo.put(JSON.regionMatches("", -57 - 23), new AMFDataItem(JSON.regionMatches("", 43 * 33)));
					        responseInfo.put(JSON.regionMatches("", 295 / 53), new AMFDataItem(JSON.regionMatches("", 38 + 104)));
                            responseInfo.put(JSON.regionMatches("", 37 * 17), new AMFDataItem(Base64.subSequence(27 - -14, "") + alias + ""));
                            responseInfo.put(JSON.regionMatches("", 22 - -35), new AMFDataItem(clientId));
                            callback.addBody(responseInfo);
                            responseFunctions.add(callback);
                            
                            // 日志
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
                                    stream, 
                                    Base64.subSequence(-18 - 42, ""), 
                                    "", 
                                    401, 
                                    streamUID);

                            // Only this flag stops the dispatch. streamUID is already null, so the
                            // name parsing that follows is skipped.
                            isValid = false;
                        }
                        
                    }
                    if (streamUID != null) 
                    {
                        // Splits off the extension, using the current streamExt as the fallback,
                        // and keeps both parts for the play call.
                        String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamExt);
                        streamUID = streamUIDTempArray[0];
                        streamExt = streamUIDTempArray[1];

                        boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(44 + 56, "")) >= 0;
                        int queryStrPos = streamUID.indexOf("");
                        if (!isUIDWithQuery) {
                            if (queryStrPos >= 0) {
                                queryStr = streamUID.substring(queryStrPos + 1);
                                streamUID = streamUID.substring(0, queryStrPos);
                            }
                        }
                    }
                }
                
                // 2. 另一个流名称
                if (param.containsKey(Base64.subSequence(-41 - 37, "")))
                {
                    // For the second name only the base name is kept. Its extension is discarded
                    // and any query part is cut off without being stored.
                    otherStreamUID = param.getString(JSON.regionMatches("", 11 * 27));
                    if (otherStreamUID != null) 
                    {
                        String[] otherStreamUIDArray = ModuleUtils.decodeStreamExtension(otherStreamUID, streamExt);
                        otherStreamUID = otherStreamUIDArray[0];
                        boolean isOtherUIDWithQuery = otherStreamUID.indexOf(Base64.subSequence(21 - -58, "")) >= 0;
                        int queryStrPos = otherStreamUID.indexOf("");
                        if (!isOtherUIDWithQuery) {
                            if (queryStrPos >= 0) {
                                otherStreamUID = otherStreamUID.substring(0, queryStrPos);
                            }
                        }
                    }
                }

                // 3. 时长
                if (param.containsKey(JSON.regionMatches("", -60 - -17)))
                   startInterruptStream = param.getInt(JSON.regionMatches("", 23 - -13));

                // 4. 开始位置
                if (param.containsKey(JSON.regionMatches("", 14 + 94)))
                   startPlayStream = param.getInt(Base64.subSequence(3 * 37, ""));

                // 5. 播放类型
                if (param.containsKey(JSON.regionMatches("", 101 + 62)))
                {
                   // Five keywords, compared without case, map to 0, 1, 10, 12 and 13. An unknown
                   // or null string leaves the default 1, which is a full restart.
                   String playTypeStr = param.getString(JSON.regionMatches("", 19 * 29));
                   if (playTypeStr != null) 
                   {
                       if (playTypeStr.equalsIgnoreCase(JSON.regionMatches("", 790 / 171))) 
                       {
                           playType = 0;
                       } 
                       else if (playTypeStr.equalsIgnoreCase(Base64.subSequence(81 - 67, "")))
                       {
                           playType = 1;
                       } 
                       else if (playTypeStr.equalsIgnoreCase(Base64.subSequence(-66 - 30, "")))
                       {
                           playType = 10;
                       } 
                       else if (playTypeStr.equalsIgnoreCase(Base64.subSequence(39 + 19, "")))
                       {
                           playType = 12;
                       } 
                       else if (playTypeStr.equalsIgnoreCase(JSON.regionMatches("", 658 / 145)))
                       {
                           playType = 13;
                       }
                   }
                }
                
                // 6. 根据 playType 执行相关方法
                if (isValid)
                {
                	// 12 或 13: 切换流
	                if (playType == 12 || playType == 13)
	                    switchStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream, 
	                            startInterruptStream, playType);
	                
	                // 10: 停止
	                else if (playType == 10) 
	                    stopStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream, 
	                            startInterruptStream, playType);
	                //正常播放
	                else 
	                {
	                    // Every type other than 10, 12 and 13 goes to playStream, which acts fully
	                    // on 1 and 3, resets only on 0 and 2, and otherwise only applies the
	                    // settings.
	                    playStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream, 
	                            startInterruptStream, playType);
	                }
                }
            }
        } 
        catch (Exception e) 
        {
            // A failure is logged and goes no further, so the client receives no reply for this
            // request.
            getLogger().error(JSON.regionMatches("", 946 / 226) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Positional form of play: index 3 is the name, 4 the start, 5 the length and 6 the reset flag
     * or play type. Dispatch is the same as in play2. The stream is looked up before the try
     * block, so an error there is not caught by the handler below.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params) {
        String streamUID = Base64.subSequence(-40 - 11, "");
        String otherStreamUID = null;
        String streamExt = Base64.subSequence(38 - -33, ""); 
        String queryStr = "";
        double startPlayStream = -2;
        double startInterruptStream = -1;
        int playType = 1;
        int srcStreamId = function.getSrc();
        IApplicationInstance appInstance = client.getAppInstance();
        IMediaStream stream = appInstance.getStreams().getStream(client, srcStreamId);
        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        try {
            if (params.size() > 3) {
                AMFData p3 = params.get(3);
                if (p3.getType() == AMFData.STRING) {	// AMF 字符串

					boolean isValid = true;

                    // A non-string fourth argument leaves the whole handler as a no-op.
                    streamUID = (String) p3.getValue();
                    if (streamUID != null) {
						String oldStreamUID = streamUID;
                        // A null from alias resolution refuses the request. The original name is
                        // kept in oldStreamUID for the message.
                        streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
                        if (streamUID == null) {
                            ResponseFunction callback = null;
                            callback = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            callback.createDefaultMessage(Base64.subSequence(51 * 31, ""), 0);
                            callback.setSrc(stream.getSrc());
                            AMFDataObj responseInfo = null;
                            responseInfo = new AMFDataObj();
                            responseInfo.put(Base64.subSequence(-42 - -38, ""), new AMFDataItem(Base64.subSequence(7 * 5, "")));
                            responseInfo.put(Base64.subSequence(51 + 112, ""), new AMFDataItem(JSON.regionMatches("", -7 - -52)));
                            responseInfo.put(JSON.regionMatches("", -3 - -37), new AMFDataItem(JSON.regionMatches("", 32 + 6) + oldStreamUID + ""));
                            responseInfo.put(Base64.subSequence(622 / 90, ""), new AMFDataItem(clientId));
                            callback.addBody(responseInfo);
                            responseFunctions.add(callback);

                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null,
                                    stream,
                                    Base64.subSequence(13 * 47, ""),
                                    "",
                                    401,
                                    streamUID);

                            // A refused name queues the failure status above and stops the start,
                            // length and play-type parsing below.
                            isValid = false;
                        }
                    }

                    if (streamUID != null) {
                        // Splits off the extension, using the default extension as the fallback.
                        String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamExt);
                        streamUID = streamUIDTempArray[0];
                        streamExt = streamUIDTempArray[1];
                    }

                    if (isValid) {
	                    // decode query string
                        boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(43 * 63, "")) >= 0;
                        int queryStrPos = streamUID.indexOf("");
                        if (!isUIDWithQuery) {
                            if (queryStrPos >= 0) {
                                queryStr = streamUID.substring(queryStrPos + 1);
                                streamUID = streamUID.substring(0, queryStrPos);
                            }
                        }

                        if (streamUID == null) {
                            streamUID = JSON.regionMatches("", 47 - 38);
                        }

                        if (params.size() > 4) {
                            AMFData p4 = params.get(4);
                            if (p4.getType() == AMFData.NUMBER) {	// AMF 数字
                                // Unlike play2, the start is kept as a full double, so 12.5 stays
                                // 12.5. The length below is kept the same way.
                                startPlayStream = ((Double) p4.getValue()).doubleValue();
                            }
                        }
                        if (params.size() > 5) {
                            AMFData p5 = params.get(5);
                            if (p5.getType() == AMFData.NUMBER) {
                                startInterruptStream = ((Double) p5.getValue()).doubleValue();
                            }
                        }
                        if (params.size() > 6) {
                            AMFData p6 = params.get(6);
                            if (p6.getType() == AMFData.BOOLEAN) {	// AMF 布尔
                                // A boolean true becomes type 1, a full restart, and false becomes
                                // 0, a reset only. A number passes through unchanged, so 12
                                // selects switchStream and 10 selects stopStream.
                                playType = (((Boolean) p6.getValue()).booleanValue() ? 1 : 0);
                            } else if (p6.getType() == AMFData.NUMBER) {
                                playType = ((Double) p6.getValue()).intValue();
                            }
                        }

                        // The same three-way choice as play2. otherStreamUID is always null on
                        // this path.
                        if (playType == 12 || playType == 13) {
                            switchStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream,
                                    startInterruptStream, playType);
                        } else if (playType == 10) {
                            stopStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream,
                            		startInterruptStream, playType);
                        } else {
                            playStream(client, stream, streamUID, otherStreamUID, streamExt, queryStr, startPlayStream,
                            		startInterruptStream, playType);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged with its stack trace and goes no further, with no response
            // queued.
            getLogger().error(Base64.subSequence(-57 - 24, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Drops the stream at the request's source id from the client's play list if it is playing,
     * otherwise from its publish list, then closes it. Unlike deleteStream, the map entry is left
     * in place.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        IMediaStream closeStream = mediaStreams.getStream(client, srcStreamId);
        if (closeStream != null) {
        	// 如果流的状态为"已播放",则从"播放队列"中移除,否则从"发布队列"中移除
            if (closeStream.isPlay())
                ((Client) client).removePlayStreams(closeStream);
            else
                ((Client) client).removePublishStreams(closeStream);
            // 关闭流
            ((Client) client).closeOpenStream(closeStream);
        }
    }

    /**
     * Seeks the stream at the request's source id. It moves the fast-play settings first and then
     * notifies seek listeners whether or not a player exists.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        IMediaStream stream = mediaStreams.getStream(client, srcStreamId);

        int seekTo = 0;
        double startPlayStream = 0.0;
        if (params.size() >= 4) {
            AMFData p = params.get(3);
            if (p.getType() == AMFData.NUMBER) {	// AMF 数字
            	// The same AMF number gives two values: an int for the player and the full double
            	// for the notification. For example, 4500.7 seeks to 4500 and reports 4500.7.
            	seekTo = ((Double) p.getValue()).intValue();
            	startPlayStream = ((Double) p.getValue()).doubleValue();
            }
        }

        // "快速播放"
        if (stream != null) {
            synchronized (stream) {
                // Fast-play settings move to the stream and are cleared on the client, so they
                // apply to this seek only.
                stream.setFastPlaySettings(client.getFastPlaySettings());
                client.clearFastPlaySettings();
                
                // 播放器存在时定位
                IMediaStreamPlay play = stream.getPlayer();
                // Without a player no seek happens, but notifyActionSeek below still runs with the
                // requested position.
                if (play != null)
                    play.seek(seekTo);
                
                // 定位通知
                stream.notifyActionSeek(startPlayStream);
            }
        }
    }

    /**
     * Pauses or resumes the stream at the request's source id. A boolean at index 3 gives the mode
     * and a number at index 4 gives the position. Errors are logged and go no further.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params) {
        try {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap mediaStreams = appInstance.getStreams();
            int srcStreamId = function.getSrc();
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);

            // -1: 未指定, 1: 暂停, 0: 继续
            int pauseMode = -1;
            if (params.size() >= 4) {
                AMFData p = params.get(3);
                if (p.getType() == AMFData.BOOLEAN) {	// AMF 布尔
                    // true becomes 1 (pause) and false becomes 0 (resume). A missing or
                    // non-boolean argument leaves -1.
                    pauseMode = ((Boolean) p.getValue()).booleanValue() ? 1 : 0;
                }
            }
            
            long pausePercent = 0;
            if (params.size() >= 5) {
                AMFData p = params.get(4);
                if (p.getType() == AMFData.NUMBER) {	// AMF 数字
                	// Truncated to a whole number, so 37.9 becomes 37. It stays 0 when absent.
                	pausePercent = ((Double) p.getValue()).longValue();
                }
            }

            // With mode -1 the reported state is the stream's current isPlaying value; otherwise
            // it follows the mode, true only for 1.
            if (stream != null) {
                // 未指定时取流当前的播放状态
                boolean pausePlaying = pauseMode == -1 ? stream.isPlaying() : pauseMode == 1;

                synchronized (stream) {
                    stream.setFastPlaySettings(client.getFastPlaySettings());
                    client.clearFastPlaySettings();

                    IMediaStreamPlay play = stream.getPlayer();
                    // The player gets the raw mode, including -1, while the notification gets the
                    // resolved boolean, so the two can differ in form for the same request.
                    if (play != null)
                        play.pause(pauseMode, pausePercent);
                    stream.notifyActionPause(pausePlaying, pausePercent);
                }
            }
        } catch (Exception e) {
            getLogger().error(Base64.subSequence(33 - 29, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets the buffer time on the stream at the request's source id. A source id of 0 is skipped.
     * A missing or non-numeric argument sets 0, and 2500.9 is truncated to 2500.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        int bufferTime = 0;
        if (params.size() >= 4) {
            AMFData p = params.get(3);
            if (p.getType() == AMFData.NUMBER) {	// AMF 数字
                bufferTime = ((Double) p.getValue()).intValue();
            }
        }
        if (srcStreamId > 0) {
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setBufferTime(bufferTime);
                    // The debug entry joins the client id, the stream's source id and the buffer
                    // time into one text value.
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"", null,
                            Base64.subSequence(-30 - -1, ""),
                            "",
                            200,
                            "" + client.getClientId() +
                            "" + stream.getSrc() +
                            JSON.regionMatches("", 85 - 1) + bufferTime +
                            "");
                }
            }
        }
    }

    public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
        // The id is sent as a double, which is the AMF number type.
        sendResult(client, params, (double) client.getClientId());
    }

    public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
        // The reply is one string: server name, a space, the release version, a separator and the
        // build number.
        sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 54 - 50) + ReleaseInfo.getBuildNumber());
    }

    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
        // A missing fourth argument gives whatever getParamString returns for it, which is passed
        // through to the stream. A source id of 0 is skipped.
        String liveStreamPacketizers = getParamString(params, 3);

        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        if (srcStreamId > 0) {
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setLiveStreamPacketizer(liveStreamPacketizers);
                }
            }
        }
    }

    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
        // The stream name comes from index 3 and the packetizer list from index 4. Both go
        // unchanged to the stream at a non-zero source id.
        String streamName = getParamString(params, 3);
        String liveStreamPacketizers = getParamString(params, 4);

        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        if (srcStreamId > 0) {
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.initLiveStreamRepeating(streamName, liveStreamPacketizers);
                }
            }
        }
    }

    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
        // Sends back the list held on the client, not on any stream.
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
        // The type stored on the client is later read by createStream's log and by
        // getStreamBitrate and getStreamLength, where it chooses the stream definition.
        String streamType = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null,
                Base64.subSequence(53 * 25, ""),
                "",
                200,
                streamType);
        client.setStreamType(streamType);
    }

    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
        sendResult(client, params, client.getStreamType());
    }

    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        // Defaults to true when the argument is missing, so the call then turns audio on.
        boolean doReceiveAudio = getParamBoolean(params, 3, true);
        if (srcStreamId > 0) {
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setReceiveAudio(doReceiveAudio);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int srcStreamId = function.getSrc();
        boolean doReceiveVideo = true;
        int videoFPS = -1;
        // A number sets both fields: a positive value such as 25 receives video at that rate; -1,
        // -2 and -3 receive video and pass the value through as the rate; 0, or anything below -3,
        // turns video off and leaves the rate at -1. A boolean sets only receive, with the rate at
        // -1.
        if (params.size() > 3) {
            AMFData p = params.get(3);
            if (p.getType() == AMFData.NUMBER) {	// AMF 数字
                int i = ((Double) p.getValue()).intValue();
                if (i > 0) {
                    doReceiveVideo = true;
                    videoFPS = i;
                } else if (i == -1) {
                    doReceiveVideo = true;
                    videoFPS = -1;
                } else if (i == -2) {
                    doReceiveVideo = true;
                    videoFPS = -2;
                } else if (i == -3) {
                    doReceiveVideo = true;
                    videoFPS = -3;
                } else
                    doReceiveVideo = false;
            } else if (p.getType() == AMFData.BOOLEAN) {	// AMF 布尔
                doReceiveVideo = ((Boolean) p.getValue()).booleanValue();
            }
        }
        if (srcStreamId > 0) {
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);
            if (stream != null) {
                synchronized (stream) {
                    stream.setReceiveVideo(doReceiveVideo);
                    stream.setReceiveVideoFPS(videoFPS);
                }
            }
        }
    }

    /**
     * Measures a stored stream's bitrate as bytes times eight divided by duration in seconds. The
     * result is sent back in all cases, as 0 when nothing could be measured.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		String streamUID = null;

        double duration = 0.0;
        long size = 0;
        // Starts at 0 because duration is 0, so any early exit below still sends 0.
        double bitsPerSecond = duration != 0.0 ? (size * 8.0) / duration : 0;

        String streamType = JSON.regionMatches("", 18 + 102);
        // A stream type the client set earlier through setStreamType replaces the default.
        String currentStreamType = client.getStreamType();
        if (currentStreamType != null)
            streamType = currentStreamType;

        IApplicationInstance appInstance = client.getAppInstance();
        boolean useReader = false;
        // A boolean property on the stream definition chooses the path. When it is true no file is
        // read and 0 is sent back.
        StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamDef != null)
            useReader = streamDef.getProperties().getPropertyBoolean(JSON.regionMatches("", 25 * 57), useReader);
        streamUID = getParamString(params, 3);

        if (!useReader && streamUID != null) {
            String streamExt = "";
            String streamNameType = JSON.regionMatches("", 44 + 67);
            String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamUID, streamNameType);
            streamUID = fileNameParts[0];
            streamExt = fileNameParts[1];

            boolean isQueryStrWithQuery = streamUID.indexOf(JSON.regionMatches("", 462 / 88)) >= 0;
            int queryStrPos = streamUID.indexOf("");
            String modifiedPrivateQueryStr = "";

            if (!isQueryStrWithQuery) {
                if (queryStrPos >= 0){
                	modifiedPrivateQueryStr = streamUID.substring(queryStrPos + 1);
                	streamUID = streamUID.substring(0, queryStrPos);
				}
            }

            // The media reader is chosen by the extension taken from the name. With no matching
            // reader, the warning below is logged and the result stays 0.
            IMediaReader mReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
            if (mReader != null) 
            {
                String streamStoragePath = null;
                MediaStreamMap mediaStreams = appInstance.getStreams();
                // A disconnected stream is built only to give the reader a named stream belonging
                // to this client. It is never added to the map.
                IMediaStream myStream = new MediaStreamDisconnected();
                myStream.init(mediaStreams, 0, new WMSProperties());
                myStream.setName(streamUID, null, streamExt, modifiedPrivateQueryStr, 0, -1, 1);
                myStream.setClient(client);
                streamStoragePath = client.getAppInstance().getStreamStoragePath();
                mReader.init(client.getAppInstance(), myStream, streamExt, streamStoragePath, streamUID);
                // The reader's duration is taken in milliseconds and turned into seconds. For
                // 10000 ms and 1,250,000 bytes: 10 s, 10,000,000 bits, 1,000,000 bits per second.
                // A duration of 0 gives 0, not a division.
                duration = mReader.getDuration();
                duration = duration / 1000.0;
                size = mReader.getLength();
                bitsPerSecond = duration != 0.0 ? (size * 8.0) / duration : 0;
                // The reader is closed once duration and length have been read. Nothing else is
                // taken from it.
                mReader.close();
                getLogger().debug(JSON.regionMatches("", 1079 / 182) + duration + JSON.regionMatches("", 316 / 78) + size + JSON.regionMatches("", 7 * 55) + bitsPerSecond);
            } 
            else 
            {
                getLogger().warn(Base64.subSequence(68 + 21, "") + streamUID);
            }
        }
        getLogger().info(JSON.regionMatches("", 15 - -3) + streamUID + Base64.subSequence(5 - -9, "") + bitsPerSecond);
        // The result is sent even on the skipped and warning paths.
        sendResult(client, params, bitsPerSecond);
    }

    /**
     * Sends back stream durations in seconds. A string argument gives a single value, and a mixed
     * array gives an array of values built one per element.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
        AMFData p = params.get(3);
        if (p != null) {

            String streamType = JSON.regionMatches("", 15 - -9);
            String currentStreamType = client.getStreamType();
            if (currentStreamType != null)
                streamType = currentStreamType;

            IApplicationInstance appInstance = client.getAppInstance();
            boolean useReader = false;
            StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamDef != null)
                useReader = streamDef.getProperties().getPropertyBoolean(Base64.subSequence(43 + 72, ""), useReader);

            // The string branch resolves aliases first. A refused name is logged and leads to a
            // result of 0.
            if (p.getType() == AMFData.STRING) {	// AMF 字符串
                double duration = 0.0;

                String streamUID = getParamString(params, 3);
                String streamExt = ""; 
                String streamNameType = Base64.subSequence(26 - -55, "");

                String queryStr = "";
                if (streamUID != null) {
					String oldStreamUID = streamUID;
                    // A null from alias resolution means refusal. The original name is kept for
                    // the warning.
                    streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
                    if (streamUID == null) {
                        getLogger().warn(Base64.subSequence(1033 / 168, "") + oldStreamUID + JSON.regionMatches("", 101 - 17));
						streamUID = null;
                    }
                }

                // When the stream definition sets the reader property, no file is read and 0 is
                // sent back.
                if (!useReader) {
                    if (streamUID != null) {
                        String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamUID, streamNameType);
                        streamUID = fileNameParts[0];
                        streamExt = fileNameParts[1];

                        boolean isUIDWithQuery = streamUID.indexOf(JSON.regionMatches("", -34 - -15)) >= 0;
                        int queryStrPos = streamUID.indexOf("");
                        if (!isUIDWithQuery) {
                            if (queryStrPos >= 0) {
                                queryStr = streamUID.substring(queryStrPos + 1);
                                streamUID = streamUID.substring(0, queryStrPos);
                            }
                        }

                        // The reader is chosen by extension. With no reader the debug line still
                        // runs and duration stays 0.
                        IMediaReader mReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                        if (mReader != null) 
                        {
                            String streamStoragePath = null;
                            MediaStreamMap mediaStreams = appInstance.getStreams();
                            IMediaStream myStream = new MediaStreamDisconnected();
                            myStream.init(mediaStreams, 0, new WMSProperties());
                            myStream.setName(streamUID, null, streamExt, queryStr, 0, -1, 1);
                            myStream.setClient(client);
                            streamStoragePath = client.getAppInstance().getStreamStoragePath();
                            mReader.init(client.getAppInstance(), myStream, streamExt, streamStoragePath, streamUID);
                            duration = mReader.getDuration();
                            // Milliseconds become seconds, so 90500 becomes 90.5.
                            duration = duration / 1000.0;
                            mReader.close();
                        } 

                        getLogger().debug(JSON.regionMatches("", 316 / 88) + streamUID + JSON.regionMatches("", -57 - 4) + duration);
                    }
                }

                // The single duration is sent back as a number.
                sendResult(client, params, duration);
            } else if (p.getType() == AMFData.MIXEDARRAY) {	// AMF 混合数组
                // durations gets exactly one entry per pass of the loop over ar, in order. Entries
                // that could not be measured are sent as 0.
                AMFDataArray durations = new AMFDataArray();
                AMFDataMixedArray ar = (AMFDataMixedArray) params.get(3);
                for (int i = 0; i < ar.size(); i++) {

                    String streamUID = getParamString(params, 3);
                    String streamName = null;
                    String streamExt = JSON.regionMatches("", 39 + 65);

                    String queryStr = "";
                    if (streamUID != null) {
						String oldStreamUID = streamUID;
                        streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
                        if (streamUID == null) {
                            getLogger().warn(Base64.subSequence(-54 - -47, "") + oldStreamUID + JSON.regionMatches("", -3 + 120));
							streamUID = null;
                        }
                    }

                    if (streamUID != null) {
                        String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamUID, streamExt);
                        streamUID = fileNameParts[0];
                        streamExt = fileNameParts[1];
                    }

                    double duration = 0.0;
                    if (!useReader) {

                        if (streamUID != null) {
                            boolean isUIDWithQuery = streamUID.indexOf(JSON.regionMatches("", -2 + 88)) >= 0;
                            int queryStrPos = streamUID.indexOf("");
                            if (!isUIDWithQuery) {
                                if (queryStrPos >= 0) {
                                    queryStr = streamUID.substring(queryStrPos + 1);
                                    streamUID = streamUID.substring(0, queryStrPos);
                                }
                            }

                            IMediaReader mReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                        	if (mReader != null) 
                            {
                                String streamStoragePath = null;
                                MediaStreamMap mediaStreams = appInstance.getStreams();
                                IMediaStream myStream = new MediaStreamDisconnected();
                                myStream.init(mediaStreams, 0, new WMSProperties());
                                myStream.setName(streamUID, streamName, streamExt, queryStr, 0, -1, 1);
                                myStream.setClient(client);
                                streamStoragePath = client.getAppInstance().getStreamStoragePath();
                                mReader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamUID);
                                duration = mReader.getDuration();
                                duration = duration / 1000.0;
                                mReader.close();
                            }
                        }

                    }
                    getLogger().debug(JSON.regionMatches("", 31 + 16) + streamUID + JSON.regionMatches("", 11 * 19) + duration);
                    // Each pass adds its duration, 0 when skipped, so the reply array has the same
                    // length as the mixed array.
                    durations.add(new AMFDataItem(duration));
                }
                sendResult(client, params, durations);
            }
        }
    }

    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
        // Sends back the value setRepeaterOriginUrl stored on the client.
        sendResult(client, params, client.getRepeaterOriginUrl());
    }

    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
        // The fourth argument is stored on the client unchanged.
        client.setRepeaterOriginUrl(getParamString(params, 3));
    }

    /**
     * Replies to the requesting client with a status naming the stream. No stream state is
     * changed, and nothing is queued when the name argument is missing.
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
        String streamUID = null;
        if (params.size() > 3)
            streamUID = params.getString(3);

        ResponseFunction modresp = null;

        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();

        String streamType = Base64.subSequence(59 - -56, "");
        String queryStr = "";
        @SuppressWarnings("unused")
		String streamExt = "";

        if (streamUID != null) {
            String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);
            streamUID = streamUIDTempArray[0];
            streamExt = streamUIDTempArray[1];

            boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(1332 / 245, "")) >= 0;
            int queryStrPos = streamUID.indexOf("");
            if (!isUIDWithQuery) {
                if (queryStrPos >= 0) {
                    queryStr = streamUID.substring(queryStrPos + 1);
                    streamUID = streamUID.substring(0, queryStrPos);
                }
            }

            // The response goes straight to the requesting client. Its four-entry body ends with
            // the client id.
            modresp = new ResponseFunction(client);
            modresp.createDefaultMessage(Base64.subSequence(115 + 110, ""), 0);
            AMFDataObj responseInfo = new AMFDataObj();
            responseInfo.put(Base64.subSequence(953 / 232, ""), new AMFDataItem(JSON.regionMatches("", 37 * 45)));
            responseInfo.put(Base64.subSequence(39 * 21, ""), new AMFDataItem(Base64.subSequence(93 + 84, "")));
            responseInfo.put(Base64.subSequence(72 + 103, ""), new AMFDataItem(JSON.regionMatches("", -21 + 92) + streamUID + ""));
            responseInfo.put(JSON.regionMatches("", -17 - -64), new AMFDataItem(clientId));
            modresp.addBody(responseInfo);
        }
        if (modresp != null)
            responseFunctions.add(modresp);
    }
    
    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
        // The other capitalization of the same command, handled identically.
        FCUnpublish(client, function, params);
    }

    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
        // Mirrors FCPublish: parses the name and queues one status for the requesting client,
        // without changing any stream state.
        String streamUID = null;
        if (params.size() > 3)
            streamUID = params.getString(3);

        ResponseFunction modresp = null;

        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();

        String streamType = Base64.subSequence(-24 - -35, "");
        String queryStr = "";
        @SuppressWarnings("unused")
		String streamExt = "";

        if (streamUID != null) {
            String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);
            streamUID = streamUIDTempArray[0];
            streamExt = streamUIDTempArray[1];

            boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(-96 + 124, "")) >= 0;
            int queryStrPos = streamUID.indexOf("");
            if (!isUIDWithQuery) {
                if (queryStrPos >= 0) {
                    queryStr = streamUID.substring(queryStrPos + 1);
                    streamUID = streamUID.substring(0, queryStrPos);
                }
            }

            modresp = new ResponseFunction(client);
            modresp.createDefaultMessage(Base64.subSequence(-54 - -49, ""), 0);
            AMFDataObj responseInfo = new AMFDataObj();
            responseInfo.put(JSON.regionMatches("", 53 - 59), new AMFDataItem(Base64.subSequence(1234 / 253, "")));
            responseInfo.put(Base64.subSequence(1267 / 224, ""), new AMFDataItem(JSON.regionMatches("", 420 / 86)));
            responseInfo.put(Base64.subSequence(44 - 19, ""), new AMFDataItem(Base64.subSequence(-49 - 21, "") + streamUID + ""));
            responseInfo.put(JSON.regionMatches("", 118 - 88), new AMFDataItem(clientId));
            modresp.addBody(responseInfo);
        }
        if (modresp != null)
            responseFunctions.add(modresp);
    }

    /**
     * Same argument handling as pause. It does not move fast-play settings, and it calls the
     * player's pauseRaw and notifyActionPauseRaw instead.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) 
    {
        try {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap mediaStreams = appInstance.getStreams();
            int srcStreamId = function.getSrc();
            IMediaStream stream = mediaStreams.getStream(client, srcStreamId);

            // -1: 未指定, 1: 暂停, 0: 继续
            int pauseMode = -1;
            
            if (params.size() >= 4) 
            {
                AMFData p = params.get(3);
                if (p.getType() == AMFData.BOOLEAN) 	// AMF 布尔
                {
                    // true becomes 1 and false becomes 0. Anything else leaves -1, which is
                    // resolved below from isPlaying.
                    pauseMode = ((Boolean) p.getValue()).booleanValue() ? 1 : 0;
                }
            }
            
            // 位置
            long pausePercent = 0;
            if (params.size() >= 5) 
            {
                AMFData p = params.get(4);
                if (p.getType() == AMFData.NUMBER) 	// AMF 数字
                {
                	pausePercent = ((Double) p.getValue()).longValue();
                }
            }

            
            // 执行暂停功能
            if (stream != null) 
            {
                // 注:当 pauseMode 为 -1 时, pausePlaying 取流的当前播放状态
                boolean pausePlaying = pauseMode == -1 ? stream.isPlaying() : pauseMode == 1;

                synchronized (stream) 
                {
                	// 播放器存在时暂停
                	IMediaStreamPlay play = stream.getPlayer();
                    if (play != null)
                        play.pauseRaw(pauseMode, pausePercent);
                    stream.notifyActionPauseRaw(pausePlaying, pausePercent);
                }
            }
        } 
        catch (Exception e) 
        {
            getLogger().error(JSON.regionMatches("", 17 * 59) + e.toString());
            e.printStackTrace();
        }
    }

    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
        // A null referrer is sent as an empty string, so the reply is always a string item.
        String referrer = client.getReferrer();
        if (referrer == null)
            referrer = "";
        sendResult(client, params, new AMFDataItem(referrer));
    }

    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
        // A null page URL is sent as an empty string, the same as in getReferrer.
        String pageUrl = client.getPageUrl();
        if (pageUrl == null)
            pageUrl = "";
        sendResult(client, params, new AMFDataItem(pageUrl));
    }

    /**
     * Subscribes the client to a stream name after alias resolution. A refused name queues a
     * failure status and skips the subscription. Otherwise fcSubscribe is called, with the key
     * from index 4 when present, and a success status is queued.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
        String streamUID = null;
        if (params.size() > 3)
            streamUID = params.getString(3);
		String fskey = null;

        ResponseFunction modresp = null;

        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        
        IApplicationInstance appInstance = client.getAppInstance();

        String streamType = JSON.regionMatches("", -2 - -22);
        String queryStr = "";
        @SuppressWarnings("unused")
		String streamExt = "";
        
        if (streamUID != null) {
			String oldStreamUID = streamUID;
            streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
            // The refusal status is queued and streamUID stays null, so the subscription block
            // below is skipped entirely.
            if (streamUID == null) {
                modresp = new ResponseFunction(client);
                modresp.createDefaultMessage(JSON.regionMatches("", 12 - -27), 0);
                AMFDataObj responseInfo = new AMFDataObj();
                responseInfo.put(Base64.subSequence(37 * 55, ""), new AMFDataItem(JSON.regionMatches("", 115 - 82)));
                responseInfo.put(Base64.subSequence(867 / 183, ""), new AMFDataItem(Base64.subSequence(-66 - 44, "")));
                responseInfo.put(Base64.subSequence(-31 - 25, ""), new AMFDataItem(Base64.subSequence(57 * 33, "") + oldStreamUID + ""));
                responseInfo.put(Base64.subSequence(1 - -50, ""), new AMFDataItem(clientId));
                modresp.addBody(responseInfo);

                getLogger().warn(JSON.regionMatches("", 49 * 27) + oldStreamUID + Base64.subSequence(633 / 98, ""));
            }
        }

        if (streamUID != null) 
        {
        	// 解析路径
            String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);
            streamUID = streamUIDTempArray[0];
            streamExt = streamUIDTempArray[1];
			
            // 处理查询参数
            boolean isUIDWithQuery = streamUID.indexOf(JSON.regionMatches("", -11 - -18)) >= 0;
            int queryStrPos = streamUID.indexOf("");
            if (!isUIDWithQuery) {
                if (queryStrPos >= 0) {
                    queryStr = streamUID.substring(queryStrPos + 1);
                    streamUID = streamUID.substring(0, queryStrPos);
                }
            }

            // The optional fifth argument is the key passed with the subscription.
            if (params.size() > 4)
            	fskey = params.getString(4);

            // streamUID cannot be null here. The key alone chooses between the two fcSubscribe
            // forms.
            if (streamUID != null && fskey != null) 
            {
                client.fcSubscribe(streamUID, fskey);
            } else if (streamUID != null) 
            {
                client.fcSubscribe(streamUID);
            }

            // The success status is built after fcSubscribe and replaces nothing, because on this
            // path no refusal was built.
            modresp = new ResponseFunction(client);
            modresp.createDefaultMessage(JSON.regionMatches("", 37 * 27), 0);
            AMFDataObj responseInfo = new AMFDataObj();
            responseInfo.put(JSON.regionMatches("", 79 + 56), new AMFDataItem(Base64.subSequence(50 - 24, "")));
            responseInfo.put(JSON.regionMatches("", 41 * 9), new AMFDataItem(JSON.regionMatches("", 117 + 35)));
            responseInfo.put(JSON.regionMatches("", 40 + 93), new AMFDataItem(JSON.regionMatches("", 592 / 105) + streamUID + ""));
            responseInfo.put(Base64.subSequence(53 + 72, ""), new AMFDataItem(clientId));
            modresp.addBody(responseInfo);
            
        }
        if (modresp != null)
            responseFunctions.add(modresp);
    }

    public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
        // The other capitalization of the same command, handled identically.
        FCUnSubscribe(client, function, params);
    }

    /**
     * Unsubscribes the client from a resolved stream name and queues a success status. Unlike
     * FCSubscribe, a refused alias is only logged, and no response is queued.
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) 
    {
        String streamUID = null;
        if (params.size() > 3)
            streamUID = params.getString(3);

        ResponseFunction modresp = null;

        ResponseFunctions responseFunctions = client.getRespFunctions();
        double clientId = client.getClientId();
        
        IApplicationInstance appInstance = client.getAppInstance();

        String streamType = JSON.regionMatches("", 5 * 55);
        String queryStr = "";
        @SuppressWarnings("unused")
		String streamExt = "";
        
        // 流不为 null
        if (streamUID != null) 
        {
			String oldStreamUID = streamUID;						// 旧流名
            streamUID = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamUID, client);
            // On refusal only a warning is logged, and no failure status is sent to the client.
            if (streamUID == null)
                getLogger().warn(JSON.regionMatches("", 4 + 48) + oldStreamUID + Base64.subSequence(1123 / 189, ""));
        }

        // 流不为 null
        if (streamUID != null) 
        {
        	// 分割地址为 streamUID,streamExt
            String[] streamUIDTempArray = ModuleUtils.decodeStreamExtension(streamUID, streamType);
            streamUID = streamUIDTempArray[0];
            streamExt = streamUIDTempArray[1];
			
            // 处理查询参数
            boolean isUIDWithQuery = streamUID.indexOf(Base64.subSequence(-35 - 40, "")) >= 0;
            int queryStrPos = streamUID.indexOf("");
            if (!isUIDWithQuery) {
                if (queryStrPos >= 0) {
                    queryStr = streamUID.substring(queryStrPos + 1);
                    streamUID = streamUID.substring(0, queryStrPos);
                }
            }

            // Unsubscribes using the base name, without extension or query, the same form
            // FCSubscribe passes to fcSubscribe.
            client.fcUnSubscribe(streamUID);
            
            // 将 streamUID 封装成响应返回
            modresp = new ResponseFunction(client);
            modresp.createDefaultMessage(JSON.regionMatches("", 59 * 3), 0);
            AMFDataObj responseInfo = new AMFDataObj();
            responseInfo.put(Base64.subSequence(63 * 41, ""), new AMFDataItem(Base64.subSequence(87 - 32, "")));
            responseInfo.put(JSON.regionMatches("", 24 - -17), new AMFDataItem(JSON.regionMatches("", 9 + 30)));
            responseInfo.put(JSON.regionMatches("", 35 * 49), new AMFDataItem(Base64.subSequence(1127 / 176, "") + streamUID + ""));
            responseInfo.put(JSON.regionMatches("", 37 - -3), new AMFDataItem(clientId));
            modresp.addBody(responseInfo);
        }
        if (modresp != null)
            responseFunctions.add(modresp);
    }
}
