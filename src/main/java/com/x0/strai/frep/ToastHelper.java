/*
 * Queues short messages and shows them one after another as toasts through the given Handler,
 * using a layout that can also show a merged message with two icons and a count. enqueue picks
 * each new entry's start time and length from the entry in current. ToastEntry.schedule then posts
 * the entry, and its run shows the toast and posts hideTask, keyed by that entry, to cancel it
 * after its duration. Entries still waiting to start sit in queue, where a new detailed message
 * can merge into the last waiting detailed one. The Toast and its two views are guarded by the
 * hideTask monitor.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

public class ToastHelper {
	/**
	 * Length in ms given to each toast by the overloads that take no duration. It is also added to
	 * the current time for lastShownAt when an entry posts no hide.
	 */
	private static int defaultDuration = 2000;

    /**
     * One scheduled toast. startTime and duration are wall-clock milliseconds, and hideAt marks
     * the start of a chain of overlapping toasts that share the helper's maximum duration. count,
     * secondIconRes, subText and extraText hold what later merged messages add.
     */
    private class ToastEntry implements Runnable {
		long startTime;
		long hideAt;
		int iconRes;
		long duration;
		String text;
		String detail;  // Supports merging messages.
		
		int count;
		int secondIconRes;
		String subText;
		String extraText;
		boolean stopped;

		public ToastEntry(long startTime, long hideAt,
                          int iconRes, String text, String detail, long duration) {
            this.startTime = startTime;
			this.hideAt = hideAt;
			this.iconRes = iconRes;
			this.text = text;
			this.duration = duration;
			this.detail = detail;

			this.count = 1;
			this.secondIconRes = 0;
			this.subText = null;
			this.extraText = null;
			this.stopped = false;
		}

		/**
		 * Alternates between two inflated views: when the live toast already shows customView it
		 * uses textView, and otherwise customView. A new Toast drops both views and starts with
		 * textView.
		 */
		private void show() {
			synchronized (hideTask) {
				View tmpView;
				if (toast != null) {
					if (customView == null) { // No custom view set yet.
						tmpView = getCustomView();
					} else if (toast.getView() == customView) {
						tmpView = getTextView();
					} else {
						tmpView = getCustomView();
					}
				} else {
					toast = new Toast(context);
					textView = null;
					customView = null;
					tmpView = getTextView();
				}

				// On API 28 and up, a toast still on screen is cancelled first, and the chosen
				// view is replaced by a new inflation if it is still shown.
				if (Build.VERSION.SDK_INT >= 28 &&
						toast.getView() != null && toast.getView().isShown()) {
					toast.cancel();
					// Only reinflate the chosen view if it is still shown.
					if (tmpView.isShown()) {
						tmpView = inflateView(context);
					}
				}

                // Toast takes only two lengths: a duration of 2000 ms gives LENGTH_SHORT and 2001
                // ms gives LENGTH_LONG. The real hide time comes from hideTask.
                int mduration;
                if (duration > 2000) {
                    mduration = Toast.LENGTH_LONG;
                } else {
                    mduration = Toast.LENGTH_SHORT;
                }
                toast.setDuration(mduration);

                FrameLayout frame_icon = tmpView.findViewById(R.id.frame_icon);
                ImageView imageView = tmpView.findViewById(android.R.id.icon);
                ImageView imageViewLT = tmpView.findViewById(R.id.icon_lt);
                ImageView imageViewRB = tmpView.findViewById(R.id.icon_rb);
                TextView countText = tmpView.findViewById(R.id.text_count);
                TextView titleText = tmpView.findViewById(android.R.id.title);
                String toastText = "";
                if (iconRes != 0) {
                    // The two-icon layout is used only when the entry has its own icon and a
                    // merged message brought a nonzero one. The text reads detail, a separator,
                    // the latest merged detail, then the first text and the latest merged text on
                    // their own lines. For example, details A and B merged once give count 2 and a
                    // first line of "A, B".
                    if (secondIconRes != 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        imageViewLT.setImageResource(iconRes);
                        imageViewLT.getDrawable().mutate().setAlpha(255);
                        imageViewRB.setImageResource(secondIconRes);
                        imageViewRB.getDrawable().mutate().setAlpha(255);
                        imageViewLT.setVisibility(View.VISIBLE);
                        imageViewRB.setVisibility(View.VISIBLE);
                        if (detail != null) {
                            toastText += detail;
                        }
                        if (detail != null || extraText != null) {
                            // The separator grows with the merge count: up to 2 gives ", ", 3
                            // gives two dots, 4 gives three and more gives four. The count label
                            // appears only from 3 on, as "(3)".
                            if (count <= 2) {
                                toastText += ", ";
                            } else if (count == 3) {
                                toastText += "..";
                            } else if (count == 4) {
                                toastText += "...";
                            } else {
                                toastText += "....";
                            }
                        }
                        if (extraText != null) {
                            toastText += extraText;
                        }
                        if (detail != null || extraText != null) {
                            toastText += "\n";
                        }
                        if (text != null) {
                            toastText += text.replace('\n', ' ');
                            toastText += "\n";
                        }
                        if (subText != null) {
                            toastText += subText.replace('\n', ' ');
                        }
                        countText.setText(
                                count <= 2 ? "" : ("(" + String.valueOf(count) + ")"));
                        countText.setVisibility(View.VISIBLE);
                    } else {
                        imageViewLT.setVisibility(View.INVISIBLE);
                        imageViewRB.setVisibility(View.INVISIBLE);
                        countText.setVisibility(View.INVISIBLE);
                        imageView.setImageResource(iconRes);
                        imageView.getDrawable().mutate().setAlpha(255);
                        imageView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            toastText += text;
                        }
                    }
                    frame_icon.setVisibility(View.VISIBLE);
                } else {
                    frame_icon.setVisibility(View.GONE);
                    if (text != null) {
                        toastText += text;
                    }
                }
                titleText.setText(toastText);

                // A gravity of 0 leaves the Toast's own placement untouched.
                if (gravity != 0 /* Gravity.NO_GRAVITY */) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.setView(tmpView);
                toast.show();
			}
		}

		public long remaining(long now) {
			return startTime + duration - now;
		}

		/**
		 * Makes this entry current and posts it at startTime, adding it to queue when listed so it
		 * can be merged into or cancelled. An entry due now is posted without being queued. Both
		 * branches return startTime + duration, and an entry that has already ended just returns
		 * that end without being posted.
		 */
		public long schedule(long now, boolean listed) {
			long remain = remaining(now);
			if (remain <= 0) {
				return startTime + duration;
			}
			current = this;
			long delay = delayFor(now);
			if (delay > 0) {
				handler.postDelayed(this, delay);
				if (listed && queue != null) {
					synchronized (queue) {
						queue.offer(this);
					}
				}
			} else {
				handler.post(this);
			}
			return now + remain;
		}

		/**
		 * Gives an end time of 1 ms after the epoch, so enqueue sees the entry as long over and
		 * starts the next toast at once. hasDetail turns false, so nothing merges into it.
		 */
		public void reset() {
			startTime = 0;
			duration = 1;
			detail = null;
		}

        /**
         * Records the latest merged message and bumps count. The duration only grows: merging a
         * 2000 ms message into a 3000 ms entry keeps 3000.
         */
        public void update(
                int iconRes, String xtext, String detail, int duration) {
            this.secondIconRes = iconRes;
            this.subText = xtext;
            this.extraText = detail;
            this.count++;
            if (duration > this.duration) {
                this.duration = duration;
            }
        }

		public long getEnd() {
			return startTime + duration;
		}

		/**
		 * Returns the milliseconds until startTime, clamped to 0 for entries already due.
		 */
		public long delayFor(long now) {
			long delay = startTime - now;
			if (delay < 0) {
				return 0;
			}
			return delay;
		}

		public boolean hasDetail() {
			return detail != null && detail.length() > 0;
		}

		/**
		 * Drops any hide still pending for this entry, and its queue slot, before showing. A
		 * stopped entry, or one without a positive duration, posts no hide of its own, and
		 * lastShownAt then becomes now plus 2000 ms. Handler times use uptime, while lastShownAt
		 * uses wall-clock time.
		 */
		@Override
		public void run() {
			handler.removeCallbacks(hideTask, this);
			if (queue != null && queue.size() > 0) {
				synchronized (queue) {
					queue.remove(this);
				}
			}
			show();
			if (duration > 0 && !stopped) {
				handler.postAtTime(hideTask, this,
						SystemClock.uptimeMillis() + duration);
				lastShownAt = System.currentTimeMillis() + duration;
			} else {
				lastShownAt = System.currentTimeMillis() + defaultDuration;
			}
		}
	}

	/**
	 * isBusy combines these three flags. The flags, icon and text are only stored and read back
	 * through their accessors, and the scheduling code in this class does not read them.
	 */
	private volatile boolean showing = false;
	private volatile boolean pending = false;
	private volatile boolean queued = false;
	private volatile int iconRes = 0;
	private volatile String text = null;
	private Display display = null;
	private Point screenSize = null;
	private final Point cachedSize = new Point();
	private long interval = 500;
	private Handler handler = null;
    private Context context = null;
	private Toast toast = null;
    private ToastEntry current = null;
    private long lastShownAt = 0;

	/**
	 * Upper bound in ms for a chain of overlapping toasts, measured from its hideAt. reset() in
	 * the constructor overwrites this initial value.
	 */
	private long duration = 4000;

	/**
	 * Pause in ms kept between a finished toast and the next one.
	 */
	private long gap = 1000;
	private int gravity = getDefaultGravity();
	private boolean enabled = true;
	private LinkedList<ToastEntry> queue = null;

	/**
	 * Posted with an entry as token, so removeCallbacks(hideTask, entry) cancels just that entry's
	 * hide. Nulling the Toast and both views makes the next show build a new Toast, and setting
	 * lastShownAt to 0 tells cancel that nothing is on screen.
	 */
	private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            synchronized (hideTask) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                    textView = null;
                    customView = null;
                }
                lastShownAt = 0;
            }
        }
    };

	private View textView = null;
	private View customView = null;

	private static View inflateView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(
                R.layout.toasticontitle2, null);
    }

    /**
     * A message merges only when enabled is set, its detail is non-empty, and the last waiting
     * entry also has a detail; it then joins that entry instead of getting its own toast.
     * Otherwise the new entry is timed against current.
     */
    private void enqueue(
            int iconRes, String text, String detail, int duration) {
        long now = System.currentTimeMillis();
        if (queue == null) {
            queue = new LinkedList<>();
        }
        // Merge and update toasts with details.
        if (enabled &&
                detail != null && detail.length() > 0) {
            synchronized (queue) {
                if (queue.size() > 0) {
                    ToastEntry c = queue.getLast();
                    if (c != null && c.hasDetail()) {
                        c.update(iconRes, text, detail, duration);
                        return;
                    }
                }
            }
        }

        if (current == null) {
            // Show immediately.
            (new ToastEntry(
                    now, 0, iconRes, text, detail, duration))
                    .schedule(now, true);
            return;
        }
        long c_end = current.getEnd();
        long endRem = c_end - now;
        long start = 0;
        long hideAt = 0;
        // When the current entry has ended, the new one waits out the gap. With c_end at 10000 and
        // a gap of 1000, now at 10500 starts it at 11000, while now at 11200 starts it at once.
        if (endRem <= 0) {
            // Schedule after current toast, with gap.
            if (now < c_end + gap) {
                start = c_end  + gap;
            } else {
                start = now;
            }
        } else {
            // Time elapsed since the current toast's start.
            long elapsed = current.duration - endRem;
            // elapsed equals now minus current.startTime, and it is negative while current is
            // still waiting to start.
            boolean started = elapsed >= 0;
            // For the fit test below, detailed messages count as lasting interval, and others
            // count their full duration.
            long delay = (detail != null && detail.length() > 0) ? interval : duration;
            start = current.startTime + interval;
            if (start < now) {
                start = now;
            }
            // hideAt is the start of the chain that current belongs to, so the maximum duration is
            // measured across all toasts that replaced each other without a hide.
            hideAt = current.startTime;
            if (current.hideAt > 0) {
                hideAt = current.hideAt;
            }
            // current's own hide is withdrawn, and one of the two branches below decides when
            // current ends.
            handler.removeCallbacks(hideTask, current);
            // If the new toast ends within the maximum from hideAt, it replaces current on screen.
            // For example, with a maximum of 4000, an interval of 500, current started at 0, now
            // at 200 and a detail: 500 + 500 - 0 = 1000 fits, so the new toast starts at 500 with
            // at most 3500 ms. current is marked stopped, so it posts no hide if it runs later.
            if (delay + start - hideAt <= this.duration) {
                // Limit the new toast to the remaining maximum duration.
                int maxDur = (int)(hideAt + this.duration - start);
                if (duration > maxDur) {
                    duration = maxDur;
                }
                current.stopped = true;
            } else {
                // Adjust current toast's end that new toast can be scheduled correctly.
                long newEndRem = (elapsed > interval ? now : current.startTime + interval) + 40;
                current.duration = newEndRem - current.startTime;
                if (started) {
                    handler.postAtTime(hideTask, current,
                            SystemClock.uptimeMillis() + newEndRem - now);
                }
                start = newEndRem + gap;
                hideAt = 0;
            }
        }
        (new ToastEntry(
                start, hideAt, iconRes, text, detail, duration))
                .schedule(now, true);
    }

    public static long getDefaultInterval() {
        return 500;
    }

    /**
     * Maximum chain length: 4000 ms on API 25 and up, and one minute below that.
     */
    public static long getDefaultDuration() {
        if (Build.VERSION.SDK_INT >= 25) {
            return 4000;
        }
        return 1000 * 60;
    }

    public static int getDefaultGravity() {
        return 0; // Gravity.NO_GRAVITY
    }

    public static boolean isDefaultEnabled() {
        return true;
    }

	/**
	 * reset() runs last, so the settings fields end up with the getDefault values rather than
	 * their initializers.
	 */
	public ToastHelper(Context ctx, Handler handler) {
		this.context = ctx;
		this.handler = handler;
		getDisplay();
		this.screenSize = AndroidUtils.getScreenSize(context);
		reset();
	}

	private Display getDisplay() {
		if (display != null) {
			return display;
		}
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		return display;
	}

	private View getTextView() {
        if (textView == null) {
            textView = inflateView(context);
        }
        return textView;
    }

    private View getCustomView() {
        if (customView == null) {
            customView = inflateView(context);
        }
        return customView;
    }

	void setIcon(int iconRes) {
		this.iconRes = iconRes;
	}

	public void show(int iconRes, int resId) {
		show(iconRes, context.getString(resId), null, defaultDuration);
	}

	/**
	 * Delegates to showConcatenated, so nothing is shown when extra is null or empty.
	 */
	public void show(
            int iconRes, int resId, String extra, String detail) {
		showConcatenated(iconRes, context.getString(resId),
				extra, detail, defaultDuration);
	}

	public void show(int iconRes, String text) {
		show(iconRes, text, null, defaultDuration);
	}

	public void show(
			int iconRes, String text, int duration) {
        show(iconRes, text, null, duration);
    }

	/**
	 * Nothing is queued without a Handler or with empty text.
	 */
	public void show(int iconRes, String text, String detail, int duration) {
		if (handler == null) {
			return;
		}
        if (text != null && text.length() > 0) {
            enqueue(iconRes, text, detail, duration);
        }
	}

	/**
	 * An empty append suppresses the whole message. Otherwise append goes on a new line unless
	 * text already contains it.
	 */
	public void showAppended(
			int iconRes, String text, String append,
            String detail, int duration) {
		if (append == null || append.length() == 0) {
			return;
		}
		if (append != null && append.length() != 0 &&
				!text.contains(append)) {
			text += "\n" + append;
		}
		show(iconRes, text, detail, duration);
    }

	/**
	 * Works like showAppended but joins without a newline: "Saved" and " 3" give "Saved 3".
	 */
	public void showConcatenated(
			int iconRes, String text, String append,
            String detail, int duration) {
		if (append == null || append.length() == 0) {
			return;
		}
		if (!text.contains(append)) {
			text += append;
		}
		show(iconRes, text, detail, duration);
    }

	public void setInterval(long interval) {
		this.interval = interval;
	}

	void setText(String text) {
		this.text = text;
	}

	void setShowing(boolean showing) {
		this.showing = showing;
	}

	boolean isShowing() {
		return showing;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	void setPending(boolean pending) {
		this.pending = pending;
	}

	boolean isPending() {
		return pending;
	}

	void setQueued(boolean queued) {
		this.queued = queued;
	}

	boolean isQueued() {
		return queued;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	boolean isBusy() {
		return showing || pending || queued;
	}

	int getIcon() {
		return iconRes;
	}

	/**
	 * A lastShownAt above 0 means a shown toast has not been hidden yet, and only then is hideTask
	 * run directly on the calling thread. Draining the queue removes each waiting entry's posted
	 * run, and resetting current makes the next enqueue start at once. With sync set, the caller
	 * then sleeps 500 ms.
	 */
	public void cancel(boolean sync) {
		boolean bnow = lastShownAt > 0;
        if (queue != null && queue.size() > 0) {
            synchronized (queue) {
                while (queue.size() > 0) {
                    ToastEntry c = queue.poll();
                    if (c != null) {
                        handler.removeCallbacks(c);
                    }
                }
            }
        }
        handler.removeCallbacks(hideTask);
        if (current != null) { current.reset(); }
		if (bnow) {
			hideTask.run();
			if (sync) {
				// Sleep a little in- and outside of main thread.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	String getText() {
		return text;
	}

	/**
	 * Masks the display rotation to its two low bits, and returns -1 when no display is available.
	 */
	public int getRotation() {
		if (getDisplay() != null) {
			return display.getRotation() & 3;
		}
		return -1;
	}

	public Point getScreenSize() {
		if (screenSize == null) {
			screenSize = AndroidUtils.getScreenSize(context);
		}
		return screenSize;
	}

	/**
	 * Rewrites in place the Point that getScreenSize hands out, so earlier callers see the new
	 * size. Returns true only when the width or height changed.
	 */
	boolean updateScreenSize() {
		Point dim = AndroidUtils.getScreenSize(context);
		if (screenSize.x != dim.x || screenSize.y != dim.y) {
			screenSize.set(dim.x, dim.y);
			return true;
		}
	    return false;
	}

	/**
	 * Returns the single shared cachedSize, which every call overwrites, or null when there is no
	 * display.
	 */
	public Point getSize() {
		if (getDisplay() != null) {
			cachedSize.set(display.getWidth(), display.getHeight());
			return cachedSize;
		}
		return null;
	}

	/**
	 * Restores the configurable settings and leaves queued or shown toasts alone.
	 */
	void reset() {
		duration = getDefaultDuration();
		interval = getDefaultInterval();
		enabled = isDefaultEnabled();
		gap = 1000;
		gravity = getDefaultGravity();
	}

	public long getInterval() {
		return interval;
	}

	public long getDuration() {
		return duration;
	}

	public int getGravity() {
		return gravity;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
