/*
 * Polls for a card on each timer tick, reads it once when it appears, and reports start, success,
 * progress or failure through the response handler. The pause flag stops the same inserted card
 * from being read again on every tick until a tick finds no card. needTips makes the removal
 * prompt fire once per read. An unrecognised seek result sets taskQuit, after which each later
 * tick returns at once. Every tick that gets past the handler check ends with
 * CardManager.disConnect in the finally block, even when it returns early.
 */
package com.soldavan.cardsdk;

import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SDKResultCode;

import java.util.TimerTask;

public final class AutoReadTimerTask extends TimerTask implements SDKResultCode {

  private Logger logger = Logger.getLogger(AutoReadTimerTask.class);
  private int cardStatus = -1;
  private volatile boolean pause = false;
  private volatile boolean needTips = true;
  private volatile boolean taskQuit = false;

  private final XLResponseHandlerInterface mRespHandler;

  public AutoReadTimerTask(XLResponseHandlerInterface mRespHandler) {
    this.mRespHandler = mRespHandler;
  }

  @Override
  public void run() {
    if (mRespHandler == null) {
      logger.e("the CardSDKAsyncResponseHandler is null, please init first");
      return;
    }
    try {

      if (taskQuit || CardManager.getTagID() == 0) {
        logger.e("定时任务终止或设备Tag不合法:%s", String.valueOf(CardManager.getTagID()));
        return;
      }

      this.cardStatus = CardManager.seekCard();
      logger.i("CardManager.seekCard() ret:%s", String.valueOf(this.cardStatus));

      // 寻卡到卡片
      if (cardStatus == 1) {
        // The card was already read and has not been removed yet, so it is skipped until a tick
        // returns 0.
        if (this.pause) {
          return;
        }
        mRespHandler.sendStartMessage();
        this.needTips = true;
        this.pause = true;

        EtcCardBean etcCardStruct = new EtcCardBean();
        int state = CardSDK.getInstance().readCard(etcCardStruct);
        if (state == 0) {
          mRespHandler.sendSuccessMessage(etcCardStruct);
        } else {
          Response response = new Response();
          response.setResult(state);
          response.setDesc("读卡异常");
          mRespHandler.sendFailureMessage(response.toString());
        }
      } else if (cardStatus == 0) {
        if (this.pause) {
          this.pause = false;
          if (this.needTips) {
            mRespHandler.sendPrgressMessage(176, "");
            this.needTips = false;
          }
        }
      } else if (CardManager.getTagID() == 33 && cardStatus == 9) {
        mRespHandler.sendPrgressMessage(176, "请正确插入卡片");
      } else if (CardManager.getTagID() == 34 && cardStatus == -11) {
        Response response = new Response();
        response.setResult(cardStatus);
        response.setDesc("设备认证失败");
        mRespHandler.sendFailureMessage(response.toString());
      } else {
        Response response = new Response();
        response.setResult(cardStatus);
        response.setDesc("寻卡异常");
        mRespHandler.sendFailureMessage(response.toString());
        // Only this branch stops the task; the tag-specific cases above keep polling on later
        // ticks.
        this.taskQuit = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any exception thrown during the seek or the read is reported as a fixed JSON failure with
      // result -1.
      mRespHandler
          .sendFailureMessage("{\"result\":-1,\"desc\":'读卡异常，请稍后重试',\"data\":''}");
    } finally {
      CardManager.disConnect();
      logger.i("定时读卡结束，调用断开连接...");
    }
  }
}
