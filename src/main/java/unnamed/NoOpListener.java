package unnamed;

/**
 * DialogListener的空操作实现
 * <p>提供一个空实现的对话框监听器，不执行任何操作</p>
 */
final class NoOpListener implements DialogListener {
	/**
	 * 处理对话框结果（空实现）
	 * <p>不执行任何操作</p>
	 * 
	 * @param code 对话框返回码
	 */
	public final void handleDialogResult(int code) {
	}

	/**
	 * 处理对话框取消（空实现）
	 * <p>不执行任何操作</p>
	 * 
	 * @param code 取消操作的类型
	 */
	public final void handleDialogCancel(int code) {
	}
}
